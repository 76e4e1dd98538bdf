#!/bin/sh
# storescpReceived.sh <folder> <file> <calling AE> <calling host>: hands an object that the DICOM
# storage receiver wrote to <folder>/<file> on to StorescpReg, as this server's receiver does: moves
# it to $IMAGE_TMP/<study>_<file> (by default run/tmp/images under $MELLEVEX_HOME, else beside this
# script's folder), takes its reference (under $REFCOUNT_VAR, by default run/refcount there) and queues
# "cases.StorescpReg -s <study> -f <file> -i <host> -a <AE>" through the task daemon's command line.
# <folder> is the receiver's folder of the study, named "<prefix>_<study UID>".
# With dcmtk's storescp as the receiver (see the README):
#   mkdir -p run/received && storescp -dhl -su in -od run/received -xcr "sh cases/storescpReceived.sh #p #f #a #r" <port>
home=$(cd "$(dirname "$0")/.." && pwd)
run=${MELLEVEX_HOME:-$home}/run
study=${1##*/}
study=${study#*_}
tmp=${IMAGE_TMP:-$run/tmp/images}
mkdir -p "$tmp" && mv "$1/$2" "$tmp/${study}_$2" || exit 1
# StorescpReg's reference "stored" on the moved file, released (and the file removed) once it is
# stored: $REFCOUNT_VAR/STORESCPREG/<hashed name> (mellevex.util.DirHash: the name's Java hash code)
h=0
for c in $(printf %s "${study}_$2" | od -An -tu1); do h=$(((h * 31 + c) & 255)); done
ref=${REFCOUNT_VAR:-$run/refcount}/STORESCPREG/$(printf %02x $h)/${study}_$2
mkdir -p "${ref%/*}" && echo 'REFERRER="stored"' >> "$ref" || exit 1
cd "$home/.." && exec mvn -q -pl 001_mellevex exec:java@taskd -Dexec.args="class cases.StorescpReg -s $study -f $2 -i $4 -a $3"
