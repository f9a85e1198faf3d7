# Field map script, also the trigger script of the town's south gate
level /youzhoubei.m
title 幽州北
music 2
weather 1 6
actor 野猪1 7 1 8 14 /yezhu.s 1 160 96
actor 野猪2 7 2 22 18 /yezhu.s 1 160 96
if ore1 == 1 o2
actor 矿石1 11 1 4 20 /kuang1.s 2 0 0
:o2
if ore2 == 1 o3
actor 矿石2 11 1 25 7 /kuang2.s 2 0 0
:o3
if ore3 == 1 o4
actor 矿石3 11 1 6 25 /kuang3.s 2 0 0
:o4
if boss == 1 noboss
actor 山贼 8 1 15 24 /shanzei.s 2 0 0
actor 林可欣 2 2 17 24 - 4 0 0 hidden
:noboss
hero 15 4 1
wave
