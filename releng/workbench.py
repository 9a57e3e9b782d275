#!/usr/bin/env python3
"""Assembles a real Eclipse IDE workbench from the pinned Maven Central bundles of releng/eclipse.target, adds the
plug-in com.weldero.cside (built by `mvn verify`, with 002 and its libraries inside) and starts it in the OScript
perspective, which activates the plug-in (its activator needs the workbench, so it is not started before it).

    python3 releng/workbench.py <workspace-folder> [--assemble-only]

The install goes to target/workbench; without a DISPLAY the workbench runs under xvfb-run.
"""
import glob, os, platform, re, shutil, subprocess, sys, tempfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
INSTALL = os.path.join(ROOT, 'target', 'workbench')
PLUGINS = os.path.join(INSTALL, 'plugins')
PERSPECTIVE = 'com.weldero.oclipse.ui.perspective.OScriptPerspective'
EARLY = {'org.eclipse.equinox.common': '@2:start', 'org.apache.felix.scr': '@2:start',
	'org.eclipse.equinox.event': '@2:start', 'org.apache.aries.spifly.dynamic.bundle': '@2:start',
	'org.eclipse.core.runtime': '@start'}


def artifacts():
	"""(group, artifact, version, wrapped symbolic name or None) for every bundle of the target file."""
	target = open(os.path.join(ROOT, 'releng', 'eclipse.target')).read()
	arm = platform.machine() in ('aarch64', 'arm64')
	result = []
	for location in re.findall(r'<location .*?</location>', target, re.S):
		wrapped = re.search(r'Bundle-SymbolicName: (\S+)', location)
		for g, a, v in re.findall(r'<groupId>(.*?)</groupId><artifactId>(.*?)</artifactId><version>(.*?)</version>', location):
			if arm and a == 'org.eclipse.core.filesystem.linux.x86_64':
				continue
			if arm and a == 'org.eclipse.swt.gtk.linux.x86_64':
				a = 'org.eclipse.swt.gtk.linux.aarch64'
			result.append((g, a, v, wrapped.group(1) if wrapped else None))
	return result


def fetch(items, folder):
	"""Copies the pinned jars, without their transitive dependencies, with one Maven call."""
	deps = ''.join('<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>'
		'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
		% (g, a, v) for g, a, v, _ in items)
	work = tempfile.mkdtemp()
	with open(os.path.join(work, 'pom.xml'), 'w') as f:
		f.write('<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>workbench</artifactId>'
			'<version>1</version><dependencies>%s</dependencies></project>' % deps)
	subprocess.run(['mvn', '-q', '-B', '-f', os.path.join(work, 'pom.xml'), 'dependency:copy-dependencies',
		'-DoutputDirectory=' + folder], check=True)
	shutil.rmtree(work)


def wrap(jar, name, version):
	"""Gives a plain jar the manifest of a bundle exporting all its packages (what e4 CSS expects of Batik)."""
	with zipfile.ZipFile(jar) as z:
		entries = {n: z.read(n) for n in z.namelist() if n != 'META-INF/MANIFEST.MF'}
	packages = sorted({os.path.dirname(n).replace('/', '.') for n in entries if n.endswith('.class')})
	version = re.sub(r'^(\d+)\.(\d+)$', r'\1.\2.0', version)
	with zipfile.ZipFile(jar, 'w', zipfile.ZIP_DEFLATED) as z:
		z.writestr('META-INF/MANIFEST.MF', reflow(name, version, packages))
		for n, data in entries.items():
			z.writestr(n, data)


def reflow(name, version, packages):
	"""A manifest with its long header folded at 72 bytes, as the OSGi framework reads it."""
	lines = ['Manifest-Version: 1.0', 'Bundle-ManifestVersion: 2', 'Bundle-SymbolicName: ' + name,
		'Bundle-Version: ' + version, 'DynamicImport-Package: *',
		'Export-Package: ' + ','.join('%s;version="%s"' % (p, version) for p in packages)]
	out = []
	for line in lines:
		out.append(line[:70])
		rest = line[70:]
		while rest:
			out.append(' ' + rest[:69])
			rest = rest[69:]
	return '\n'.join(out) + '\n\n'


def symbolic_name(jar):
	with zipfile.ZipFile(jar) as z:
		try:
			text = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace')
		except KeyError:
			return None
	header = re.search(r'Bundle-SymbolicName:\s*([^;\s]+)', re.sub(r'\r?\n ', '', text))
	return header.group(1) if header else None


def assemble():
	bundle = sorted(glob.glob(os.path.join(ROOT, '001_weldero', 'target', 'com.weldero.cside-*.jar')))
	if not bundle:
		sys.exit('build first: mvn verify (001_weldero/target has no com.weldero.cside jar)')
	items = artifacts()
	if not os.path.isdir(PLUGINS) or len(os.listdir(PLUGINS)) < len(items):
		shutil.rmtree(INSTALL, ignore_errors=True)
		fetch(items, PLUGINS)
		for g, a, v, wrapped in items:
			if wrapped:
				wrap(os.path.join(PLUGINS, '%s-%s.jar' % (a, v)), wrapped, v)
	entries, framework, launcher = [], None, None
	for jar in sorted(glob.glob(os.path.join(PLUGINS, '*.jar'))):
		name = symbolic_name(jar)
		if name == 'org.eclipse.osgi':
			framework = jar
		elif name == 'org.eclipse.equinox.launcher':
			launcher = jar
		elif name and name != 'com.weldero.cside':
			entries.append('reference:file:%s%s' % (jar, EARLY.get(name, '')))
	own = os.path.join(PLUGINS, 'com.weldero.cside.jar')
	shutil.copy(bundle[-1], own)
	entries.append('reference:file:%s' % own)
	os.makedirs(os.path.join(INSTALL, 'configuration'), exist_ok=True)
	with open(os.path.join(INSTALL, 'configuration', 'config.ini'), 'w') as f:
		f.write('osgi.framework=file\\:%s\neclipse.application=org.eclipse.ui.ide.workbench\n'
			'eclipse.product=org.eclipse.platform.ide\nosgi.bundles.defaultStartLevel=4\nosgi.bundles=%s\n'
			% (framework, ','.join(entries)))
	return launcher


def main():
	args = [a for a in sys.argv[1:] if not a.startswith('--')]
	if not args:
		sys.exit(__doc__)
	launcher = assemble()
	if '--assemble-only' in sys.argv:
		return
	command = ['java', '-jar', launcher, '-install', INSTALL, '-configuration', os.path.join(INSTALL, 'configuration'),
		'-data', os.path.abspath(args[0]), '-perspective', PERSPECTIVE, '-consoleLog', '-nosplash', '-clean']
	if not os.environ.get('DISPLAY'):
		command = ['xvfb-run', '-a', '-s', '-screen 0 1600x1000x24'] + command
	sys.exit(subprocess.call(command))


if __name__ == '__main__':
	main()
