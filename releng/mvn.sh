#!/bin/bash
# Runs the build with Maven 3.9 (Tycho 4 needs it), fetched from Maven Central on first use with the machine's mvn.
# On aarch64 it first derives the target platform with the Arm SWT fragment. Usage: releng/mvn.sh verify
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
VERSION=3.9.16
MAVEN_DIR=${MAVEN_DIR:-$HOME/.m2/apache-maven-$VERSION}
if [ ! -x "$MAVEN_DIR/bin/mvn" ]; then
	TMP=$(mktemp -d)
	(cd "$TMP" && mvn -q -B dependency:copy -Dartifact=org.apache.maven:apache-maven:$VERSION:tar.gz:bin -DoutputDirectory="$TMP")
	tar xzf "$TMP/apache-maven-$VERSION-bin.tar.gz" -C "$(dirname "$MAVEN_DIR")"
	rm -rf "$TMP"
fi
if [ "$(uname -m)" = aarch64 ]; then
	mkdir -p "$ROOT/target"
	sed -e 's/org\.eclipse\.swt\.gtk\.linux\.x86_64/org.eclipse.swt.gtk.linux.aarch64/' -e '/org\.eclipse\.core\.filesystem\.linux\.x86_64/d' \
		"$ROOT/releng/eclipse.target" > "$ROOT/target/eclipse-aarch64.target"
fi
cd "$ROOT"
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a -s "-screen 0 1600x1000x24" "$MAVEN_DIR/bin/mvn" -B "$@"
fi
exec "$MAVEN_DIR/bin/mvn" -B "$@"
