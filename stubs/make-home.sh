#!/bin/sh
# Stand-in for a content server home (the server install cannot be had here). Makes <folder> with
# config/opentext.ini, jre/bin/java (the machine's java), lib/liblldebug.so, ospace/kernel, webdsp, webadmin,
# unittest, lliapi, webnode and, for each module of sample/srcmodules, module/<name>_<version>/ospace/ with its
# ospaces built from the sources and their xlate files (<ospace>_*.properties).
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
# WEBDSP and WEBADMIN with the objects whose orphans the New Module wizard makes, and WEBDSP::RequestHandler;
# the objects of WEBDSP, like those of UNITTEST and WEBNODE below, are children of the ospace's root
printf 'OSpace 32100 webdsp\nObject 1 0 - WebDspRoot\nObject 2 7d64000001 - WebModule\nF 1 0 DumpModuleConfigToFile\n<LL:Script><></LL:Script>\nObject 3 7d64000001 - RequestHandlerGroup\nF 1 SetRequestHandlers\n<LL:Script><></LL:Script>\nObject 4 7d64000001 - RequestHandler\n' > "$OTHOME/ospace/webdsp"
printf 'OSpace 32101 webadmin\nObject 1 0 - AdminRequestHandler\nObject 2 7d65000001 - AdminRequestHandler::Configure\n' > "$OTHOME/ospace/webadmin"
# UNITTEST: the objects that Generate Unit Tests and Run Unit Tests look up, with the result features
# they read. Their scripts run no OScript, so BuilderAPI reports no objects created in its own ospace.
printf 'OSpace 32102 unittest\nObject 1 0 - UnitTestRoot\nObject 2 7d66000001 - UnitTest\nF 1 0 Test\n<LL:Script><></LL:Script>\nF 1 fTestResults\n%s\nObject 3 7d66000001 - BuilderAPI\nF 1 Execute\n<LL:Script><></LL:Script>\nF 1 fObjectsCreated\n{}\nF 1 fOSpaceCreated\nfalse\nF 1 fTestOSpaceName\n%s\n' \
	"A<1,?,'attributes'=A<1,?,'errMsg'=''>,'children'={}>" "'UNITTEST'" > "$OTHOME/ospace/unittest"
# the parents that the bundled code generation templates name, as plain objects
printf 'OSpace 32103 lliapi\nObject 1 0 - LLNode\n' > "$OTHOME/ospace/lliapi"
printf 'OSpace 32104 webnode\nObject 1 0 - WebNodeRoot\nObject 2 7d68000001 - WebNode\nObject 3 7d68000001 - WebNodeCmd\nObject 4 7d68000001 - WebNodeAction\n' > "$OTHOME/ospace/webnode"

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
