#!/bin/sh
# reindexStudy.sh [-b] [-m] -e <study>: registers the objects of the study's folder (under
# $REPOSITORY_DATA_DICOM, by default run/data under $MELLEVEX_HOME, else beside this script's folder) again: queues
# "cases.StorescpReg -e -s <study> -f <object>" (a reindex into the database) for each through the
# task daemon's command line, as storescpReceived.sh does. -m: only the objects that are not
# registered (the reference file of the object under $REFCOUNT_VAR, by default run/refcount, names
# neither "database" nor "dcreg") or changed since; -b: in the background. Exit code 2 on a usage
# error.
home=$(cd "$(dirname "$0")/.." && pwd)
run=${MELLEVEX_HOME:-$home}/run
data=${REPOSITORY_DATA_DICOM:-$run/data}
refs=${REFCOUNT_VAR:-$run/refcount}
background= missing= study=
while getopts bme: opt; do
	case $opt in
	b) background=1 ;;
	m) missing=1 ;;
	e) study=$OPTARG ;;
	*) exit 2 ;;
	esac
done
[ -n "$study" ] || exit 2

reindex() {
	for object in "$data"/*/"$study"/*; do
		[ -f "$object" ] || continue
		name=${object##*/}
		for ref in "$refs"/OBJECTFILE/*/"$study/$name"; do
			[ -n "$missing" ] && grep -qE '^REFERRER="(database|dcreg)"$' "$ref" 2>/dev/null && [ ! "$object" -nt "$ref" ] && continue 2
		done
		(cd "$home/.." && mvn -q -pl 001_mellevex exec:java@taskd -Dexec.args="class cases.StorescpReg -e -s $study -f $name")
	done
}
if [ -n "$background" ]; then
	reindex >/dev/null 2>&1 &
else
	reindex
fi
