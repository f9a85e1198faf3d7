# Loads a map resource that does not exist, then places the hero on it
level /no-such.m
hero 3 3 1
