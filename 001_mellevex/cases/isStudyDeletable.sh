#!/bin/sh
# isStudyDeletable.sh [-f] -s <study>: tells what keeps a study on this server, from the reference
# files (REFERRER="..." lines) under $REFCOUNT_VAR, by default run/refcount under $MELLEVEX_HOME,
# else beside this script's folder. It prints "None" when no reference names the study, "Directory" when only its folder's
# own do (the references named after files in its folder under $REPOSITORY_DATA_DICOM, by default
# run/data there), else the first reference that keeps it, as
# "<file>: <referrer>".
# With -f the references of the study's object files count too, but for their registration
# ("database", "dcreg"). Exit code 2 on a usage error.
run=${MELLEVEX_HOME:-$(dirname "$0")/..}/run
refs=${REFCOUNT_VAR:-$run/refcount}
data=${REPOSITORY_DATA_DICOM:-$run/data}
objects=
study=
while getopts fs: opt; do
	case $opt in
	f) objects=1 ;;
	s) study=$OPTARG ;;
	*) exit 2 ;;
	esac
done
[ -n "$study" ] || exit 2

exists() {
	for f in "$@"; do [ -e "$f" ] && return 0; done
	return 1
}

state=None
list="$refs/STUDYDIR/*/$study"
[ -n "$objects" ] && list="$list $refs/OBJECTFILE/*/$study/*"
for ref in $list; do
	[ -f "$ref" ] || continue
	state=Directory
	while read -r line; do
		referrer=${line#REFERRER=\"}
		referrer=${referrer%\"}
		case $ref in
		*/OBJECTFILE/*) [ "$referrer" = database ] || [ "$referrer" = dcreg ] && continue ;;
		*) exists "$data"/*/"$study/$referrer" && continue ;;
		esac
		echo "${ref#$refs/}: $referrer"
		exit 0
	done < "$ref"
done
echo "$state"
