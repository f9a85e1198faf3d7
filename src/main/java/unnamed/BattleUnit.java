package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A hero or enemy of unit type typeId (types 0-2 are the heroes): stats, equipment, skills,
 * statuses, turn state and its battle sprite. The per-type tables are filled from /fightSpr.tbd.
 */
public class BattleUnit {
   static String[] unitNames;
   /** Per type: level, maxHp, maxMp, atk, def, crit, dodge, str, agi, int, luk, hp/lv, mp/lv, atk/lv, def/lv. */
   static int[][] baseStats;
   static int[] baseExp;
   static int[] baseMoney;
   static short[][] skillIds;
   /** Per type: "model,image,..." of the battle animation; one name is both. */
   static String[] imageNames;
   static String[] descriptions;
   private static final int[] DEFAULT_COSTS = {70, 30, 50};

   int id;
   int typeId;
   String displayName;
   /**
    * 0 base max HP, 1 HP, 2 base attack, 3 base defence, 4 base max MP, 5 MP, 6-9 strength,
    * agility, intellect, luck, 10 crit %, 11 dodge %, 12 attack buff %, 13 defence buff %,
    * 17 level, 18 exp, 19 exp at which the level began, 20 exp to reach the next level,
    * 21 cultivation points, 22 rage, 23 max rage.
    */
   int[] stats = new int[24];
   /** Item id per slot (weapon, armor, accessory, title), -1 = empty. */
   short[] equipIds = new short[]{-1, -1, -1, -1};
   /** One {skillId, level} row per slot; level 0 = not learned. */
   short[][] skills;

   int posX;
   int posY;
   boolean player;
   AnimationSet anim;
   int animation;
   int animFrame;
   boolean animFinished;
   int attackPhase;
   boolean highlighted;
   int actionState;
   boolean alive = true;
   boolean visible = true;
   int actionPoints = 100;
   /** 0 attack up, 1 defence up, 2 life drain, 3 taunt. */
   boolean[] buffs = new boolean[4];
   int[] buffTurns = new int[4];
   /** 0 poison, 1 seal, 2 stun, 3 curse. */
   boolean[] debuffs = new boolean[4];
   int[] debuffTurns = new int[4];
   int drainPercent;
   short[] dropTable;
   int expReward;
   int goldReward;
   boolean levelCapped;
   int pendingExp;
   boolean revived;

   /**
    * id starts equal to the type.
    */
   public BattleUnit(int type) {
      this.id = type;
      this.typeId = type;
      this.displayName = unitNames[type];
      int[] base = baseStats[type];
      this.stats[17] = base[0];
      this.stats[0] = this.stats[1] = base[1];
      this.stats[4] = this.stats[5] = base[2];
      this.stats[2] = base[3];
      this.stats[3] = base[4];
      this.stats[10] = base[5];
      this.stats[11] = base[6];
      for (int i = 0; i < 4; i++) {
         this.stats[6 + i] = base[7 + i];
      }
      // Exp starts exactly at the threshold of the starting level: base level 1 gives stats[18] =
      // stats[19] = exp[0] and stats[20] = exp[1].
      this.stats[18] = this.stats[19] = expForLevel(base[0] - 1);
      this.stats[20] = expForLevel(base[0]);
      this.stats[23] = 100;
      if (type < 3) {
         // Each hero starts with its own weapon (青锋剑 0, 玉笛 8, 短剑 9) and the cloth armour (3).
         this.equipIds[0] = (short) (type == 0 ? 0 : 7 + type);
         this.equipIds[1] = 3;
         // Raised after equipping so current HP includes the armour's HP bonus.
         this.stats[1] = this.getMaxHp();
      }
      short[] ids = skillIds[type];
      // A type without a skill row gets no skills.
      this.skills = new short[ids == null ? 0 : ids.length][2];
      for (int i = 0; i < this.skills.length; i++) {
         this.skills[i][0] = ids[i];
         // Heroes start with every skill unlearned; enemies start with each skill at level 1.
         this.skills[i][1] = (short) (type < 3 ? 0 : 1);
      }
      this.expReward = baseExp[type];
      this.goldReward = baseMoney[type];
      // Types past the end of the drop table get a null dropTable.
      if (type < DataTable.drops.length) {
         this.dropTable = DataTable.drops[type];
      }
   }

   public BattleUnit(int type, int x, int y, boolean player) {
      this(type);
      this.placeAt(x, y, player);
   }

   /** Total exp needed to leave level (reach level + 1); 0 for level 0. */
   static int expForLevel(int level) {
      int[] exp = DataTable.exp;
      int last = exp.length - 1;
      // Past the table, exp grows by the last step. With exp {0, 100, 250}, level 4 needs 250 + 2
      // * 150 = 550. That needs at least two entries.
      return level <= last ? exp[level] : exp[last] + (level - last) * (exp[last] - exp[last - 1]);
   }


   /** Places the unit, loads its sprite and starts a fresh turn in the idle action. */
   void placeAt(int x, int y, boolean player) {
      this.posX = x;
      this.posY = y;
      this.player = player;
      // "a,b,c" loads model a with images {b, c}; a single name "a" is both model and image.
      String[] names = DrawUtil.split(imageNames[this.typeId], ',');
      String[] images = names;
      if (names.length > 1) {
         images = new String[names.length - 1];
         System.arraycopy(names, 1, images, 0, images.length);
      }
      this.anim = GameView.loadAnimation(names[0], images, false);
      this.setAnimation((byte) 0);
      this.actionState = 0;
      this.visible = true;
      this.actionPoints = 100;
   }

   void release() {
      this.anim = null;
   }

   private int frameCount() {
      // 0 when there is no sprite or the action is beyond its poses; draw and animFinished depend
      // on this.
      return this.anim != null && this.animation < this.anim.poses.length ? this.anim.poses[this.animation].frameCount : 0;
   }

   void draw(Graphics g) {
      if (this.visible && this.frameCount() > 0) {
         this.anim.mirrored = this.player;
         this.anim.drawAnimation(g, this.anim.poses[this.animation].frames[this.animFrame], this.posX, this.posY);
      }
   }

   /** Starts action a at frame 0; an action the sprite lacks counts as finished at once. */
   void setAnimation(byte a) {
      this.animation = a;
      this.animFrame = 0;
      this.animFinished = this.frameCount() == 0;
      // Actions 2 and 3 are phase 1, actions from 6 up except 14 are phase 2, and all others are
      // phase 0.
      this.attackPhase = a == 2 || a == 3 ? 1 : a >= 6 && a != 14 ? 2 : 0;
   }

   /** One frame per call; animFinished is true on the call that shows the last frame, then it loops. */
   void updateAnimation() {
      // A revive takes effect on the next animation tick; HP is raised to at least 1 then.
      if (this.revived) {
         this.revived = false;
         if (!this.alive) {
            this.alive = true;
            this.visible = true;
            this.stats[1] = Math.max(this.stats[1], 1);
            this.setAnimation((byte) 0);
            this.actionState = 0;
         }
      }
      int n = this.frameCount();
      if (this.animFrame < n - 1) {
         this.animFrame++;
      } else {
         this.animFrame = 0;
      }
      // With one frame or none, every call reports finished.
      this.animFinished = this.animFrame >= n - 1;
   }

   void moveTo(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   void shift(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
   }

   int getWidth() {
      return this.anim == null ? 0 : this.anim.width;
   }

   void setHighlighted(boolean on) {
      this.highlighted = on;
   }


   void resetTurn() {
      this.actionPoints = 100;
   }

   /** AP cost of command cmd (0 attack, 1 item, 2 mall, 3 skill, 4 flee, 5 standby, 6 kill-all); a title sets its own. */
   int getCost(int cmd) {
      if (cmd == 4) {
         // Fleeing always costs a full 100 AP, title or not.
         return 100;
      }
      if (cmd == 5) {
         // Standby costs whatever AP remains.
         return this.actionPoints;
      }
      // Only attack, item and skill have a cost row (columns 0, 1, 2); mall and kill-all are free.
      int k = cmd == 0 ? 0 : cmd == 1 ? 1 : cmd == 3 ? 2 : -1;
      if (k < 0) {
         return 0;
      }
      short title = this.equipIds[3];
      // A title with a cost row replaces the defaults 70/30/50. At 100 AP, for example, one attack
      // plus one item uses the whole turn.
      return title >= 0 && Inventory.costs[title] != null ? Inventory.costs[title][k] : DEFAULT_COSTS[k];
   }

   /** Pays the AP of command cmd; standby spends all. False if stunned, no skill learned or too few AP. */
   boolean spendAction(int cmd) {
      if (cmd == 5) {
         this.actionPoints = 0;
         return true;
      }
      // Stun blocks everything except mall and kill-all; standby was already let through above.
      if (this.debuffs[2] && cmd != 2 && cmd != 6) {
         return false;
      }
      // A skill needs at least one learned skill that is not hidden.
      if (cmd == 3 && this.getSkillCount(false) == 0) {
         return false;
      }
      int cost = this.getCost(cmd);
      if (this.actionPoints < cost) {
         return false;
      }
      this.actionPoints -= cost;
      return true;
   }

   void spendActionPoint() {
      // Clamped so AP never goes below 0.
      this.actionPoints = Math.max(0, this.actionPoints - 100);
   }

   void finishAction() {
      this.highlighted = false;
   }

   boolean isStandby() {
      return this.alive && this.actionPoints <= 0;
   }


   /** Sum of bonus k (0 atk, 1 def, 2 hp, 3 mp, 4 str, 5 agi, 6 int, 7 luk, 8 crit, 9 dodge) of the equipment. */
   private int bonus(int k) {
      int sum = 0;
      for (int i = 0; i < this.equipIds.length; i++) {
         short item = this.equipIds[i];
         if (item >= 0 && Inventory.bonus[item] != null) {
            sum += Inventory.bonus[item][k];
         }
      }
      return sum;
   }

   private int scale(int value, boolean buffed, int percent) {
      // Attack 200 with a 30% buff gives 260, and cursed 208; integer division rounds down.
      value = value * (100 + (buffed ? percent : 0)) / 100;
      return this.debuffs[3] ? value * 80 / 100 : value;
   }

   int getAttack() {
      return this.scale(this.stats[2] + this.bonus(0), this.buffs[0], this.stats[12]);
   }

   int getDefence() {
      return this.scale(this.stats[3] + this.bonus(1), this.buffs[1], this.stats[13]);
   }

   int getMaxHp() {
      return this.stats[0] + this.bonus(2);
   }

   int getMaxMp() {
      return this.stats[4] + this.bonus(3);
   }

   int getStrength() {
      return this.stats[6] + this.bonus(4);
   }

   int getAgility() {
      return this.stats[7] + this.bonus(5);
   }

   int getIntellect() {
      return this.stats[8] + this.bonus(6);
   }

   int getLuck() {
      return this.stats[9] + this.bonus(7);
   }

   int getCritRate() {
      return this.stats[10] + this.bonus(8);
   }

   int getDodgeRate() {
      return this.stats[11] + this.bonus(9);
   }

   int getLevel() {
      return this.stats[17];
   }


   void addHp(int n) {
      // Clamped to 0 through max HP, so damage can be passed as a negative n.
      this.stats[1] = Math.max(0, Math.min(this.getMaxHp(), this.stats[1] + n));
   }

   void heal(int n) {
      this.stats[1] = Math.min(this.getMaxHp(), this.stats[1] + n);
   }

   void restoreMp(int n) {
      this.stats[5] = Math.min(this.getMaxMp(), this.stats[5] + n);
   }

   /** Spends cost MP; false (nothing spent) if sealed or short of MP. */
   boolean spendMp(int cost) {
      if (this.debuffs[1] || this.stats[5] < cost) {
         return false;
      }
      this.stats[5] -= cost;
      return true;
   }

   void addRage(int n) {
      // Rage stays between 0 and stats[23], which starts at 100.
      this.stats[22] = Math.max(0, Math.min(this.stats[23], this.stats[22] + n));
   }

   /**
    * Only the debuffs are cleared; buffs stay, unlike clearStatus.
    */
   void restoreAll() {
      this.stats[1] = this.getMaxHp();
      this.stats[5] = this.getMaxMp();
      this.alive = true;
      this.visible = true;
      for (int k = 0; k < 4; k++) {
         this.debuffs[k] = false;
         this.debuffTurns[k] = 0;
      }
   }


   void clearStatus() {
      for (int k = 0; k < 4; k++) {
         this.buffs[k] = false;
         this.buffTurns[k] = 0;
         this.debuffs[k] = false;
         this.debuffTurns[k] = 0;
      }
      this.drainPercent = 0;
      this.stats[12] = 0;
      this.stats[13] = 0;
   }

   private void inflict(int k, int turns) {
      // A dead unit takes no new debuff.
      if (this.alive) {
         this.debuffs[k] = true;
         this.debuffTurns[k] = turns;
      }
   }

   void applyPoison(int turns) {
      this.inflict(0, turns);
   }

   void applySeal(int turns) {
      this.inflict(1, turns);
   }

   void applyStun(int turns) {
      this.inflict(2, turns);
   }

   void applyCurse(int turns) {
      this.inflict(3, turns);
   }

   /**
    * Unlike inflict, this also applies to dead units, and 0 turns clears the status.
    */
   private void setTurns(int k, int turns) {
      this.debuffTurns[k] = turns;
      this.debuffs[k] = turns > 0;
   }

   void setPoisonTurns(int turns) {
      this.setTurns(0, turns);
   }

   void setSealTurns(int turns) {
      this.setTurns(1, turns);
   }

   void setSleepTurns(int turns) {
      this.setTurns(2, turns);
   }

   void setChaosTurns(int turns) {
      this.setTurns(3, turns);
   }

   boolean isPoisoned() {
      return this.debuffs[0];
   }

   /** Poison damage per tick: 5% of max HP, at least 1. */
   int poisonDamage() {
      // 150 max HP gives 7 per tick; below 40 max HP it is always 1.
      return Math.max(1, this.getMaxHp() * 5 / 100);
   }

   void raiseAttack(int percent) {
      this.buffs[0] = true;
      // Lasts 3 turns; a new percent replaces the old one rather than adding to it.
      this.buffTurns[0] = 3;
      this.stats[12] = percent;
   }

   void raiseDefence(int percent) {
      this.buffs[1] = true;
      this.buffTurns[1] = 3;
      this.stats[13] = percent;
   }

   /** -1 ends the taunt; a skill slot starts it for that skill's power in turns. */
   void setTaunt(int slot) {
      this.buffs[3] = slot >= 0;
      // A taunt always lasts at least 1 turn, even at a skill power of 0.
      this.buffTurns[3] = slot >= 0 ? Math.max(1, this.getSkillPower(slot)) : 0;
   }


   /** all: every slot; otherwise the learned skills that are not hidden. */
   int getSkillCount(boolean all) {
      if (all) {
         return this.skills.length;
      }
      int count = 0;
      for (int i = 0; i < this.skills.length; i++) {
         if (this.isListed(i)) {
            count++;
         }
      }
      return count;
   }

   private boolean isListed(int slot) {
      return !this.isSkillHidden(slot) && this.skills[slot][1] > 0;
   }

   /** The slot shown in list row row (0 if there is none). */
   int getSkillIndex(int row, boolean all) {
      if (all) {
         return row;
      }
      for (int i = 0; i < this.skills.length; i++) {
         if (this.isListed(i)) {
            if (row == 0) {
               return i;
            }
            row--;
         }
      }
      return 0;
   }

   int getSkillLevel(int slot) {
      return this.skills[slot][1];
   }

   boolean isSkillHidden(int slot) {
      return Skill.hidden[this.skills[slot][0]];
   }

   int getSkillType(int slot) {
      return Skill.type[this.skills[slot][0]];
   }

   boolean isAttackSkill(int slot) {
      return Skill.category[this.skills[slot][0]] == Skill.ATTACK;
   }

   boolean isUltimate(int slot) {
      return Skill.category[this.skills[slot][0]] == Skill.ULTIMATE;
   }

   /** Every skill aimed at the enemy side that is not an attack skill. */
   boolean isDebuffSkill(int slot) {
      return !this.isAttackSkill(slot) && Skill.side[this.skills[slot][0]] == Skill.ENEMY_SIDE;
   }

   boolean needsTarget(int slot) {
      return Skill.single[this.skills[slot][0]];
   }

   /** Status turns or buff percent of the skill at its level. */
   int getSkillPower(int slot) {
      short id = this.skills[slot][0];
      // Effect 3 plus 1 per level, at level 3, gives 3 + 1 * 2 = 5.
      return Skill.effect[id] + Skill.effectPerLv[id] * (Skill.level(this.skills[slot]) - 1);
   }

   int getSkillHeal(int slot) {
      return Skill.effect[this.skills[slot][0]] * Skill.level(this.skills[slot]);
   }

   /** Negative: the battle applies it as damage. Target max HP x rate % plus the caster's intellect. */
   int calcHeal(BattleUnit target, int slot) {
      // A target with 400 max HP at rate 25 healed by a caster with 30 intellect gives -(100 + 30)
      // = -130.
      return -(target.getMaxHp() * Skill.getRate(this.skills[slot]) / 100 + this.getIntellect());
   }


   /**
    * Adds exp and levels up while it reaches the next level. At the level cap the unit keeps
    * just under the next level; the rest is withheld in pendingExp and levelCapped is set.
    */
   boolean addExp(int n) {
      // pendingExp and levelCapped describe only the latest call.
      this.pendingExp = 0;
      this.levelCapped = false;
      boolean leveled = false;
      this.stats[18] += n;
      // One call can raise several levels while the exp still reaches the next threshold.
      while (this.stats[18] >= this.stats[20]) {
         if (this.stats[17] >= BattleBonus.getLevelCap()) {
            // Threshold 1000 with exp 1200 at the cap leaves exp 999 and pendingExp 201.
            this.pendingExp = this.stats[18] - this.stats[20] + 1;
            this.stats[18] = this.stats[20] - 1;
            this.levelCapped = true;
            break;
         }
         this.levelUp();
         leveled = true;
      }
      return leveled;
   }

   private void levelUp() {
      int[] base = baseStats[this.typeId];
      this.stats[17]++;
      this.stats[19] = this.stats[20];
      this.stats[20] = expForLevel(this.stats[17]);
      // Growth comes from the type's per-level columns; all four attributes rise by 1, then HP and
      // MP are refilled.
      this.stats[0] += base[11];
      this.stats[4] += base[12];
      this.stats[2] += base[13];
      this.stats[3] += base[14];
      for (int i = 6; i < 10; i++) {
         this.stats[i]++;
      }
      this.stats[1] = this.getMaxHp();
      this.stats[5] = this.getMaxMp();
   }

   void addCultivation(int n) {
      this.stats[21] += n;
   }

   /** Adds n cultivation points (negative to pay). */
   void spendPoints(int n) {
      this.stats[21] += n;
   }

   /** Title index of the worn title (nickname pose), 0 if none. */
   int getTitleIndex() {
      return this.equipIds[3] < 0 ? 0 : Inventory.title[this.equipIds[3]];
   }

   /** Weapon and armor can be upgraded while their item has a next level. */
   boolean canUpgradeSlot(int slot) {
      // Only weapon (0) and armour (1) can be upgraded.
      return slot < 2 && this.equipIds[slot] >= 0 && Inventory.hasNextLevel[this.equipIds[slot]];
   }

   int getMaterialCost(int slot) {
      // The slot must hold an item; an empty slot (-1) cannot index the table.
      return Inventory.matCount[this.equipIds[slot]];
   }

   int getMaterialCount(int slot) {
      return Inventory.getItemCount((short) Inventory.getMaterialId(this.equipIds[slot]));
   }
}
