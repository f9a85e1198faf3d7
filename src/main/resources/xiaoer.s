# Shopkeeper
say 店小二 3 客官，要买点什么？
shop 20,21,22
say 店小二 3 客官慢走！
