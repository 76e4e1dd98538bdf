#!/bin/sh
# checkspace.sh [-n]: measures the disk space of the repositories and writes it, in KB, to
# $VAR/disk_info (by default run/var under $MELLEVEX_HOME, else beside this script's folder; the
# other folders too) as MakeSpaceTask reads it: for
# the DICOM data ($REPOSITORY_DATA_DICOM, by default run/data) the TOTAL, USED and FREE space of its file
# system, for the cache ($REPOSITORY_CACHE, run/cache) and the processed data
# ($REPOSITORY_PROCESSED, run/processed) also MYUSED, the space they take themselves; "FS=" names
# each file system by its mount point. -n: run by MakeSpaceTask that the space check started; this
# form only measures, so it changes nothing.
run=${MELLEVEX_HOME:-$(dirname "$0")/..}/run
var=${VAR:-$run/var}
data=${REPOSITORY_DATA_DICOM:-$run/data}
cache=${REPOSITORY_CACHE:-$run/cache}
processed=${REPOSITORY_PROCESSED:-$run/processed}
mkdir -p "$var" "$data" "$cache" "$processed" || exit 1

section() {
	echo "$1:"
	df -Pk "$2" | awk 'NR == 2 { print "FS=" $6; print "TOTAL=" $2; print "USED=" $3; print "FREE=" $4 }'
	[ "$1" = DATA ] || echo "MYUSED=$(du -sk "$2" | cut -f1)"
}

{
	section DATA "$data"
	section CACHE "$cache"
	section PROCESSED "$processed"
} > "$var/disk_info.tmp" && mv "$var/disk_info.tmp" "$var/disk_info"
