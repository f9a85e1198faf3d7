# Storyteller: a long dialog, a message box closed by a key and a caption
say 说书人 9 话说天地初开之时，女娲炼石补天，遗下七颗宝珠散落人间。得宝珠者可得仙缘，于是天下群雄纷纷出动，四处寻找宝珠的下落。
msg 0 说书人清了清嗓子。
caption 难 于 寻 仙 路|着 处 觅 丹 梯
say 说书人 9 欲知后事如何，且听下回分解。
