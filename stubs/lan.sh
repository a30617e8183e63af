#!/usr/bin/env bash
# Stand-in for the network with the devices: an isolated LAN of two network namespaces of its own,
# "this computer" (dvp8-pc, 10.77.0.1/24) and "the devices" (dvp8-devs, 10.77.0.2/24), joined by a
# veth pair, with two stand-in devices (DeviceStandIn.java) in the devices' namespace. It runs
# COMMAND in the computer's namespace, where the broadcasts reach the stand-ins and nothing else,
# then ends the stand-ins and removes the namespaces. Needs root.
# Usage: stubs/lan.sh COMMAND [ARGS...]
# The tests expect the two stand-ins exactly as they are started below.
set -u
here=$(cd "$(dirname "$0")" && pwd)
pc=dvp8-pc
devs=dvp8-devs
pids=

cleanup() {
	[ -n "$pids" ] && kill $pids 2>/dev/null && wait $pids 2>/dev/null
	ip netns del $pc 2>/dev/null
	ip netns del $devs 2>/dev/null
}
cleanup
trap cleanup EXIT

set -e
ip netns add $pc
ip netns add $devs
ip link add dvp8-pc0 netns $pc type veth peer name dvp8-dev0 netns $devs
ip -n $pc addr add 10.77.0.1/24 dev dvp8-pc0
ip -n $devs addr add 10.77.0.2/24 dev dvp8-dev0
ip -n $pc link set lo up
ip -n $pc link set dvp8-pc0 up
ip -n $devs link set dvp8-dev0 up
# The stand-ins answer by broadcast from a wildcard socket, which needs a route out.
ip -n $devs route add default dev dvp8-dev0

ip netns exec $devs java "$here/DeviceStandIn.java" standin-a "Stand-in A" 1.0.0! 2.1.0* 2.0.3 \
	02:00:00:00:00:0a,10.77.0.21/24,10.77.0.1 &
pids="$pids $!"
ip netns exec $devs java "$here/DeviceStandIn.java" standin-b "Stand-in B" 1.0.0 1.9.9 2.0.0* \
	02:00:00:00:00:0b,10.77.0.11/24,10.77.0.1 02:00:00:00:01:0b,172.20.5.9/16 &
pids="$pids $!"
set +e

# Waits until both stand-ins listen on port 9881.
for i in $(seq 100); do
	[ "$(ip netns exec $devs ss -Huln 'sport = :9881' | wc -l)" -ge 2 ] && break
	sleep 0.2
done

ip netns exec $pc "$@"
