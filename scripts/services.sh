#!/usr/bin/env bash
# Starts the services the program needs, on loopback: Redis (Debian's redis-server) on 6379, and a
# single-node Kafka broker in ZooKeeper mode on 9092, run from the Kafka server jars on the test
# class path. Their data, logs and that class path (.services/classpath) stay in .services/.
# With the argument "redis" only Redis is started, which is all the tests need.
set -euo pipefail
cd "$(dirname "$0")/.."
dir="$PWD/.services"
mkdir -p "$dir"

port_open() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() {
  for _ in $(seq 1 60); do port_open "$1" && return 0; sleep 1; done
  echo "nothing answers on port $1; see $2" >&2; return 1
}

if ! command -v redis-server > /dev/null; then
  apt-get update -qq && apt-get install -y -qq redis-server > /dev/null
fi
port_open 6379 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir "$dir" --logfile "$dir/redis.log"
wait_port 6379 "$dir/redis.log"
if [ "${1:-}" = redis ]; then
  exit 0
fi

[ -s "$dir/classpath" ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$dir/classpath"
cp=$(cat "$dir/classpath")
echo '<configuration><appender name="out" class="ch.qos.logback.core.ConsoleAppender"><encoder><pattern>%d %-5level [%thread] %logger - %msg%n</pattern></encoder></appender><root level="INFO"><appender-ref ref="out"/></root></configuration>' > "$dir/logback.xml"
java_cp=(java -Dlogback.configurationFile="$dir/logback.xml" -cp "$cp")
if ! port_open 2181; then
  nohup "${java_cp[@]}" org.apache.zookeeper.server.ZooKeeperServerMain 2181 "$dir/zookeeper" > "$dir/zookeeper.log" 2>&1 &
fi
wait_port 2181 "$dir/zookeeper.log"
if ! port_open 9092; then
  cat > "$dir/server.properties" <<EOF
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
zookeeper.connect=127.0.0.1:2181
log.dirs=$dir/kafka-logs
num.partitions=2
offsets.topic.replication.factor=1
group.initial.rebalance.delay.ms=0
EOF
  nohup "${java_cp[@]}" kafka.Kafka "$dir/server.properties" > "$dir/kafka.log" 2>&1 &
fi
wait_port 9092 "$dir/kafka.log"
echo "Redis on 127.0.0.1:6379, Kafka on 127.0.0.1:9092"
