#!/bin/sh
# retrieve.sh -h <device> (-d SELF | -a <target>) -s <study> [-r <ref>] [-u <user>]: gets the study from the
# query/retrieve device with a C-MOVE (dcmtk's movescu) to this server (SELF) or to the target
# device; its objects then come in through the target's DICOM receiver. A device's DICOM address is
# in its settings file $CONF/<device>.rec (by default run/conf under $MELLEVEX_HOME, else beside this
# script's folder): HOST,
# PORT and AE_TITLE; this server's AE title is AE_TITLE of $CONF/dicomsrv.rec, else
# $DICOM_AE_TITLE, else MELLEVEX. <user>, whom the study is retrieved for, goes to the log.
# -r: at its end it releases the retrieve's reference <ref> on the study's folder, the line
# REFERRER="<ref>" of the study's file under $REFCOUNT_VAR/STUDYDIR (by default run/refcount).
# Exit code: movescu's (0 when the device sent the study), 3 when it moved nothing (no completed
# sub-operation: the device does not hold the study), 2 on a usage error.
run=${MELLEVEX_HOME:-$(dirname "$0")/..}/run
conf=${CONF:-$run/conf}
refs=${REFCOUNT_VAR:-$run/refcount}
device= dest= target= study= ref= user=
while getopts h:d:a:s:r:u: opt; do
	case $opt in
	h) device=$OPTARG ;;
	d) dest=$OPTARG ;;
	a) target=$OPTARG ;;
	s) study=$OPTARG ;;
	r) ref=$OPTARG ;;
	u) user=$OPTARG ;;
	*) exit 2 ;;
	esac
done

# the value of a key of a device's settings file
rec() {
	sed -n "s/^$2 *[:=] *//p" "$conf/$1.rec" 2>/dev/null | head -n 1
}

self=$(rec dicomsrv AE_TITLE)
self=${self:-${DICOM_AE_TITLE:-MELLEVEX}}
[ "$dest" = SELF ] && dest=$self
[ -n "$target" ] && dest=$(rec "$target" AE_TITLE)
[ -n "$device" ] && [ -n "$study" ] && [ -n "$dest" ] || exit 2
echo "retrieve.sh: study $study from $device to $dest for ${user:-system}"
out=$(movescu -d -S -aet "$self" -aec "$(rec "$device" AE_TITLE)" -aem "$dest" -k QueryRetrieveLevel=STUDY -k StudyInstanceUID="$study" \
	"$(rec "$device" HOST)" "$(rec "$device" PORT)" 2>&1)
rc=$?
echo "$out" | grep -v '^[DI]:'
# the retrieve has finished: release its reference
for f in "$refs"/STUDYDIR/*/"$study"; do
	[ -n "$ref" ] && [ -f "$f" ] || continue
	grep -vxF "REFERRER=\"$ref\"" "$f" > "$f.$$"
	if [ -s "$f.$$" ]; then mv "$f.$$" "$f"; else rm -f "$f" "$f.$$"; fi
done
[ $rc -ne 0 ] && exit $rc
# a C-MOVE that completed no sub-operation moved nothing
echo "$out" | grep -q '^D: Completed Suboperations *: *[1-9]' && exit 0
echo "retrieve.sh: $device moved nothing of study $study" >&2
exit 3
