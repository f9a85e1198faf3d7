# New game: opening caption, then the town's map script
caption 幽州城|一个平凡的早晨
run /jiuguan.s
