#!/bin/sh
# retrieve.sh -h <device> (-d SELF | -a <target>) -s <study> [-u <user>]: gets the study from the
# query/retrieve device with a C-MOVE (dcmtk's movescu) to this server (SELF) or to the target
# device; its objects then come in through the target's DICOM receiver. A device's DICOM address is
# in its settings file $CONF/<device>.rec (by default run/conf beside this script's folder): HOST,
# PORT and AE_TITLE; this server's AE title is AE_TITLE of $CONF/dicomsrv.rec, else
# $DICOM_AE_TITLE, else MELLEVEX. <user>, whom the study is retrieved for, goes to the log.
# Exit code: movescu's (0 when the device sent the study), 2 on a usage error.
home=$(cd "$(dirname "$0")/.." && pwd)
conf=${CONF:-$home/run/conf}
device= dest= target= study= user=
while getopts h:d:a:s:u: opt; do
	case $opt in
	h) device=$OPTARG ;;
	d) dest=$OPTARG ;;
	a) target=$OPTARG ;;
	s) study=$OPTARG ;;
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
exec movescu -S -aet "$self" -aec "$(rec "$device" AE_TITLE)" -aem "$dest" -k QueryRetrieveLevel=STUDY -k StudyInstanceUID="$study" \
	"$(rec "$device" HOST)" "$(rec "$device" PORT)"
