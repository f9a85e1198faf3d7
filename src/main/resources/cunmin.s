# Wandering villager (talkable when it bumps into the hero)
say 村民 9 刚才那个姑娘往城南去了。城南还有野猪出没，千万小心。
