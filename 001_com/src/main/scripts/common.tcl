# Shared by the admin shell's scripts (script_*.tsh): loads the Tcl commands of the admin tools,
# splits argv and prints the texts of the ttamsg files.
#
# argv, as the shell (JACLCommandContext) sets it: the shell's own NAME=value arguments
# (SCRIPTDIR=, ttamsg=, bootstrap values), then the command's words, then --noexit.
# The whole argv is the setup list each Tcl command takes last (BootstrapValues reads NAME=value).

package require java
java::load com.jalnotor.tta.admin.jacl.ActionExtension
source [file join [file dirname [info script]] common.msg]

set setup $argv
set words {}
set msgdir {}
set i 0
while {$i < [llength $argv] && [regexp {^[A-Za-z%][A-Za-z0-9_%.]*=} [lindex $argv $i]]} {
    regexp {^ttamsg=(.*)$} [lindex $argv $i] -> msgdir
    incr i
}
foreach w [lrange $argv $i end] {
    if {[string compare $w "--noexit"] != 0} { lappend words $w }
}

# Text of a message key: first in ttamsg/<this script>, then in ttamsg/common; lines read
# key = "text", and %s in the text takes the further arguments in turn. A result "key:detail"
# (e.g. ismaster:host, ServiceNew.generic:message) without a text of its own takes the text of
# key with the detail as its argument.
proc msg {key args} {
    global msgdir msgfile
    set keys [list $key]
    if {[regexp {^([^: ]+):(.*)$} $key -> head detail]} { lappend keys $head }
    foreach k $keys {
        foreach f [list $msgfile common] {
            set path [file join $msgdir $f]
            if {![file readable $path]} continue
            set ch [open $path r]
            set text [read $ch]
            close $ch
            foreach line [split $text "\n"] {
                if {[regexp "^(\[^ \t=\]+)\[ \t\]*=\[ \t\]*\"(.*)\"\[ \t\]*\$" $line -> name value]
                        && [string compare $name $k] == 0} {
                    set value [subst -nocommands -novariables $value]
                    if {[string compare $k $key] != 0} { set args [list $detail] }
                    return [eval [list format $value] $args]
                }
            }
        }
    }
    return $key
}

# Value of option --name in the command's words, or the default when it is absent.
proc option {name {default {}}} {
    global words
    set i [lsearch -exact $words --$name]
    if {$i < 0 || $i + 1 >= [llength $words]} { return $default }
    return [lindex $words [expr {$i + 1}]]
}

# The values after option --name, up to the next option.
proc values {name} {
    global words
    set out {}
    set i [lsearch -exact $words --$name]
    if {$i < 0} { return $out }
    while {[incr i] < [llength $words] && ![string match --* [lindex $words $i]]} {
        lappend out [lindex $words $i]
    }
    return $out
}

# The words after the subcommand that are not --option value pairs named in skip.
proc rest {skip} {
    global words
    set out {}
    set n [llength $words]
    for {set i 1} {$i < $n} {incr i} {
        set w [lindex $words $i]
        if {[lsearch -exact $skip $w] >= 0} { incr i; continue }
        lappend out $w
    }
    return $out
}

# Ends the script with the usage text when a required option is missing.
proc require {args} {
    global words sub
    foreach name $args {
        if {[lsearch -exact $words --$name] < 0} {
            puts stderr [msg wrongnumberargserror]
            set text [msg ${sub}_usage]
            if {[string compare $text ${sub}_usage] == 0} { set text [msg usage] }
            puts stderr $text
            return -code return
        }
    }
}

# Runs one of the admin Tcl commands; on a Tcl error prints the text of the key it left as its
# result and ends the script.
proc run {args} {
    if {[catch {uplevel 1 $args} result]} {
        puts stderr [msg $result]
        return -code return
    }
    return $result
}

# Ends the script with the usage text of the command.
proc usage {} {
    puts stderr [msg usage]
}

# The words after the subcommand as the list commands take them: option names without their
# "--", and --format text|xml as the commands' own text pipeline or "format Tree".
proc listargs {} {
    global words
    set out {}
    set n [llength $words]
    for {set i 1} {$i < $n} {incr i} {
        set w [lindex $words $i]
        if {[string compare $w --format] == 0} {
            if {[string compare [lindex $words [incr i]] xml] == 0} { lappend out format Tree }
            continue
        }
        regsub {^--} $w {} w
        lappend out $w
    }
    return $out
}

# Runs a command that writes its own output; prints the text of any key it leaves as its result
# (the list commands answer 0 or 1, which are not shown).
proc report {args} {
    set result [uplevel 1 [list run] $args]
    if {[string length $result] > 1} { puts [msg $result] }
}

# Runs the Tcl command <prefix><subcommand> on listargs when the subcommand is one of subs.
proc dispatch {prefix subs} {
    global words setup
    set sub [lindex $words 0]
    if {[lsearch -exact $subs $sub] < 0} { usage; return }
    report $prefix$sub [listargs] $setup
}
