# Wandering villager (talkable when it bumps into the hero)
say 村民 9 听说城南有野猪出没，千万小心。
