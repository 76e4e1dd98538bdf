#!/bin/sh
# qst.sh: the summary of the task daemon's queues that its task pages show ("See the summary"): how
# many jobs, sub-jobs and tasks are in each queue state, read from its tables ($JOBTBL, $SUBJOBTBL,
# $TASKTBL) with the mysql client in the database of $DB_URL as $DB_USER (by default the settings'
# mellevex database on this machine), on one line: "Jobs: Running 1, Scheduled 2; Sub-jobs: ...".
url=${DB_URL:-jdbc:mariadb://localhost:3306/mellevex}
db=${url##*/}
host=${url#*://}
host=${host%%/*}
port=3306 sep=
case $host in *:*) port=${host##*:} host=${host%:*} ;; esac
for table in "Jobs ${JOBTBL:-job}" "Sub-jobs ${SUBJOBTBL:-subjob}" "Tasks ${TASKTBL:-task}"; do
	set -- $table
	counts=$(mysql -N -B -h "$host" -P "$port" -u "${DB_USER:-mellevex}" -p"${DB_PASSWORD:-mellevex}" "${db%%\?*}" \
		-e "select concat(QUEUE, ' ', count(*)) from $2 group by QUEUE order by QUEUE") || exit 1
	printf '%s%s: %s' "$sep" "$1" "$(echo ${counts:-none} | sed 's/\([0-9]\) /\1, /g')"
	sep='; '
done
echo
