# Bandit chief: story fight, 林可欣 joins, 女娲 teaches the ultimate
# Once he is beaten, Enter before the hidden chief (the hero has not stepped away) starts nothing.
if boss == 1 done
say 山贼 8 小子，敢闯我的地盘？
emote 山贼 1
shake 10
say 白若飞 0 你就是抢宝珠的山贼头目？
emote 山贼 off
fight 48
set boss 1
hide 山贼
pos 林可欣 15 24
show 林可欣 2
say 林可欣 2 原来你不是坏人……之前错怪你了。我跟你们一起去找宝珠吧。
remove 林可欣
join 林可欣
gold 100
exp 50
mainquest 1
flash 0x000000 -1
wait 5
flash 0 0
zoomflash 0xFFFFCC
actor 女娲 9 1 15 21 - 4 0 0 hidden
transform 女娲 1 10 2
say 女娲 7 年轻人，本座来助你一臂之力。
tutorial 2
learn 0 6
say 女娲 7 去吧，宝珠的下落还要靠你自己去找。
transform 女娲 0 10
remove 女娲
say 李玉儿 1 我们回城里去吧。
:done
