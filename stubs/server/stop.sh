#!/bin/sh
# Stops the backend stand-in (the node process start.sh started, by its pid in server.pid).
# The PostgreSQL cluster is left running.
cd "$(dirname "$0")"
if [ -f server.pid ]; then
  PID=$(cat server.pid)
  if kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    i=0
    while kill -0 "$PID" 2>/dev/null && [ $i -lt 20 ]; do i=$((i + 1)); sleep 0.5; done
  fi
  rm -f server.pid
  echo "backend stand-in stopped"
else
  echo "backend stand-in not running"
fi
