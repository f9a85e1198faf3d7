# 李玉儿 joins the party, then the second tutorial fight
say 李玉儿 1 你就是白若飞？听说你被一个女子袭击了。
say 白若飞 0 是啊，她说要什么宝珠……
say 李玉儿 1 我和你一起去查个明白！
remove 李玉儿
join 李玉儿
set joined_lye 1
msg 1500 李玉儿加入了队伍。
say 村民 9 不好了！野猪冲进镇子了！
tutorial 1
say 李玉儿 1 城南幽州北的野猪成群结队，我们要小心些。
