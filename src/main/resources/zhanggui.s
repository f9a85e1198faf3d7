# Innkeeper
say 掌柜 4 客官要住店吗？一晚#5#0两银子。
rest 50
on nogold cancel
heal
msg 1500 一夜好眠，体力全满。
end
:nogold
say 掌柜 4 没钱还想住店？
end
:cancel
say 掌柜 4 客官慢走。
