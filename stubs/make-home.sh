#!/bin/sh
# Stand-in for a content server home (the server install cannot be had here). Makes <folder> with
# config/opentext.ini, jre/bin/java (the machine's java), lib/liblldebug.so, ospace/kernel, webdsp, webadmin
# and, for each module of sample/srcmodules, module/<name>_<version>/ospace/ with its ospaces built from the sources
# and their xlate files (<ospace>_*.properties).
# With --running, llserver.pid names a sleeping process, as if the server service were running.
# Needs the stubs build (mvn -pl stubs -am package). The child VM's class path is the stand-in; its system
# class loader (Loader) adds the plug-in's classes from the com.weldero.classpath the launch passes.
# Usage: stubs/make-home.sh <folder> [--running]
set -e
[ -n "$1" ] || { echo "usage: $0 <folder> [--running]" >&2; exit 2; }
STUBS=$(cd "$(dirname "$0")" && pwd)
JAR=$STUBS/target/weldero-stubs-1.0.0-SNAPSHOT.jar
LIB=$STUBS/target/lib/liblldebug.so
for f in "$JAR" "$LIB"; do
	[ -f "$f" ] || { echo "$f is missing: build the stubs first" >&2; exit 1; }
done
JAVA=$(readlink -f "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}/bin/java")
mkdir -p "$1"
OTHOME=$(cd "$1" && pwd)
mkdir -p "$OTHOME/config" "$OTHOME/jre/bin" "$OTHOME/lib" "$OTHOME/ospace" "$OTHOME/module" "$OTHOME/html"
ln -sf "$JAVA" "$OTHOME/jre/bin/java"
cp "$LIB" "$OTHOME/lib/"

cat > "$OTHOME/config/opentext.ini" <<EOF
[general]
OTHOME=$OTHOME/
NTSERVICENAME=WelderoStandIn

[javaserver]
JavaVMOption_1=-Djava.class.path=$JAR
JavaVMOption_2=-Djava.system.class.loader=com.weldero.stubs.engine.Loader
EOF

# the kernel ospace (stand-in format): KernelRoot and KERNEL::Globals, whose features are the globals
printf 'OSpace 1 kernel\nObject 1 0 - KernelRoot\nObject 2 1000001 - Globals\nF 1 Kernel\n#1000001\n' > "$OTHOME/ospace/kernel"
# WEBDSP and WEBADMIN with the objects whose orphans the New Module wizard makes
printf 'OSpace 32100 webdsp\nObject 1 0 - WebModule\nF 1 0 DumpModuleConfigToFile\n<LL:Script><></LL:Script>\nObject 2 0 - RequestHandlerGroup\nF 1 SetRequestHandlers\n<LL:Script><></LL:Script>\n' > "$OTHOME/ospace/webdsp"
printf 'OSpace 32101 webadmin\nObject 1 0 - AdminRequestHandler\nObject 2 7d65000001 - AdminRequestHandler::Configure\n' > "$OTHOME/ospace/webadmin"

for ini in "$STUBS"/sample/srcmodules/*/*.ini; do
	src=$(dirname "$ini")
	name=$(basename "$src")
	version=$(sed -n 's/^Version=\([0-9]*\)\.\([0-9]*\) [A-Za-z]* \([0-9]*\).*/\1_\2_\3/p' "$ini")
	mkdir -p "$OTHOME/module/${name}_$version/ospace"
	for os in $(sed -n '/^\[OSpaces\]/,/^\[/s/^[^=]*=//p' "$ini" | tr -d '\r'); do
		"$JAVA" -cp "$JAR" com.weldero.stubs.engine.Engine "$OTHOME/module/${name}_$version/ospace/$os" "$os" \
			"$src/$(echo "$os" | tr '[:lower:]' '[:upper:]')" "$OTHOME/ospace/kernel"
		cp "$src/$(echo "$os" | tr '[:lower:]' '[:upper:]')/${os}"_*.properties "$OTHOME/module/${name}_$version/ospace/" 2>/dev/null || true
	done
done

if [ "$2" = --running ]; then
	nohup sleep 1000000 >/dev/null 2>&1 &
	echo $! > "$OTHOME/llserver.pid"
fi
echo "$OTHOME"
