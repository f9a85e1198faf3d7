# Ore rock 1: one piece of 精铁
item 30 1
set ore1 1
remove 矿石1
msg 1500 获得精铁×1
