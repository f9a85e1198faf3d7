# Quest giver: mission 1, three pieces of 精铁 (item 30)
if quest1 == 2 thanks
if quest1 == 1 check
say 铁匠 6 我想打一把好剑，可惜缺三块精铁。城南幽州北的矿石里就有。
quest accept 1
on yes no
:yes
set quest1 1
say 铁匠 6 那就拜托你了！
end
:no
say 铁匠 6 唉，那就算了。
end
:check
say 铁匠 6 精铁找到了吗？
quest complete 1
on done notyet
:done
set quest1 2
say 铁匠 6 太好了，这些谢礼你收下！
end
:notyet
say 铁匠 6 还差一些精铁，再去找找吧。
end
:thanks
say 铁匠 6 多谢你的精铁，这把剑快打好了。
