# Ore rock 3: one piece of 精铁
item 30 1
set ore3 1
remove 矿石3
msg 1500 获得精铁×1
