#!/bin/sh
# Starts the server on configs/ of this folder; RestartServer runs it again with no arguments.
cd "$(dirname "$0")" || exit 1
exec java $JAVA_OPTS -Duser.home="$PWD" -Dcom.amazonaws.sdk.disableEc2Metadata=true \
	-jar target/t3simpleserver.jar "${T3_SERVER_ID:-SimpleServer1}" "${T3_SERVER_PORT:-8080}"
