# Field monster: a random battle (must stay the last command)
battle
