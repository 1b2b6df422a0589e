#!/bin/sh
# Starts the server on configs/ of this folder; RestartServer runs it again with no arguments.
# T3_CLASSPATH adds the deployer's classes (engines, workers, providers named by factory-class).
cd "$(dirname "$0")" || exit 1
exec java $JAVA_OPTS -Duser.home="$PWD" \
	-cp "target/t3simpleserver.jar${T3_CLASSPATH:+:$T3_CLASSPATH}" com.telnorio.t3simpleserver.T3SimpleServerMain \
	"${T3_SERVER_ID:-SimpleServer1}" "${T3_SERVER_PORT:-8080}"
