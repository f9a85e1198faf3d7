# Town map script (the `level` script is the one replayed when a save is loaded)
level /jiuguan.m
title 酒馆
music 1
weather 3 2
actor 掌柜 4 1 9 5 /zhanggui.s 2 0 0
actor 店小二 3 1 3 8 /xiaoer.s 2 0 0
actor 铁匠 5 1 16 8 /tiejiang.s 2 0 0
actor 说书人 12 3 5 14 /shuoshu.s 2 0 0
actor 村民 6 1 6 21 - 6 20 0
if joined_lye == 1 nolye
actor 李玉儿 1 2 12 17 /liyuer.s 2 0 0
:nolye
if intro == 0 intro
script 村民 /cunmin.s
hero 10 25 0
if boss == 1 ending
end
:intro
hero 9 9 1
actor 林可欣 2 0 9 15 - 4 0 0 hidden
corners off
wave
say 白若飞 0 今天天气真好，出门走走吧。
lock
speed 50
walk 白若飞 1 2
speed off
unlock
flash 0xFFFFFF 300
shake 6
transform 林可欣 1 10 2
emote 白若飞 0
say 林可欣 2 站住！把宝珠交出来！
emote 白若飞 off
walk 林可欣 0 1
face 白若飞 1
say 白若飞 0 你是谁？我不认识你啊！
tutorial 0
say 林可欣 2 哼，今天算你走运！
transform 林可欣 0 10
remove 林可欣
msg 1500 林可欣消失了……
slide 0 96 8
say 掌柜 4 那丫头往城南去了。出了南门就是幽州北。
slide 0 -96 8
camera
corners on
script 村民 /cunmin.s
set intro 1
caption 第一章|宝珠
end
:ending
if ended == 1 done
say 林可欣 2 我要回师门复命了，后会有期！
leave 林可欣
set ended 1
say 李玉儿 1 宝珠的事还没完，我们改日再去寻找吧。
caption 第一章 完|未完待续
gameover
:done
