# Runner rules: set, add, every comparison of if, goto, labels; a missing label ends the script
set a 2
add a 3
if a == 5 eq
set r 9
end
:eq
if a != 5 bad
if a < 6 lt
goto bad
:lt
if a > 4 gt
goto bad
:gt
if a <= 5 le
goto bad
:le
if a >= 5 ge
goto bad
:ge
if unset == 0 zero
goto bad
:zero
set r 1
goto nowhere
set r 9
:bad
set r 9
