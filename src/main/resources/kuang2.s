# Ore rock 2: one piece of 精铁
item 30 1
set ore2 1
remove 矿石2
msg 1500 获得精铁×1
