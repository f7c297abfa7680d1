#!/usr/bin/env bash
# Starts the main window with the device stand-ins of stubs/ attached, each over a socat
# pseudo-terminal pair: the AVR109 boot loader (an ATtiny13, 1E 90 07) on /tmp/lanlevex-avr911,
# the STM32 boot loader (PID 0410) on /tmp/lanlevex-stm32 and the STK500 v1 (an ATtiny13) on
# /tmp/lanlevex-stk500. Run it from the repo root; closing the window stops the stand-ins.
set -e
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
ports=""
for dev in avr911 stm32 stk500; do
  rm -f /tmp/lanlevex-$dev /tmp/lanlevex-$dev-dev
  socat pty,raw,echo=0,link=/tmp/lanlevex-$dev pty,raw,echo=0,link=/tmp/lanlevex-$dev-dev & pids+=($!)
  ports="$ports${ports:+:}/tmp/lanlevex-$dev"
done
for dev in avr911 stm32 stk500; do
  until [ -e /tmp/lanlevex-$dev-dev ]; do sleep 0.1; done
done
java -cp "$cp" stubs.Avr109StandIn /tmp/lanlevex-avr911-dev & pids+=($!)
java -cp "$cp" stubs.Stm32BootStandIn /tmp/lanlevex-stm32-dev & pids+=($!)
java -cp "$cp" stubs.Stk500V1StandIn /tmp/lanlevex-stk500-dev & pids+=($!)
java -Dgnu.io.rxtx.SerialPorts="$ports" -cp "$cp" lanlevex.LanleVex
