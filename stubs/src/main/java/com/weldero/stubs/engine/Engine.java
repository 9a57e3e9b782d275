/*
 * Stand-in for the OScript engine (the server's native interpreter and object store), which cannot
 * be had here. liblldebug.so hands each native method of com.weldero.oscript.OScriptVM to the
 * static method of the same name below, with the VM (or, for static natives, its class) first.
 */
package com.weldero.stubs.engine;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The engine's entry points. It runs no OScript: a run walks the script's lines, stops where asked
 * or at a breakpoint line, reports that through the VM listener's handleDebug with one frame and
 * waits for in, step, out, resume or kill. The plug-in's classes (DTOs, listeners) are reached by
 * reflection, so this needs only the JDK. main builds an ospace file from .os sources.
 */
public final class Engine {

	static final int OK = 0, RETURN = 1, BREAKPOINT = 2, DEBUGBREAK = 3, KILL = 4, USER_BREAK = 5, YIELD = 6,
			NO_SCRIPT = 100, NO_FEATURE = 101, BAD_VALUE = 102, ANY = -127;
	private static final String[] CAPABILITIES = { "CAPABILITIES", "GET_NEXT_BREAKPOINT_LINE", "OBJECT_ID_64",
			"OPEN_OSPACE_CALLBACK", "PRE_OPEN_OSPACE_CALLBACK" };
	private static final Pattern DECLARATION = Pattern.compile(
			"(?i)\\s*(?:Integer|Long|Real|String|Boolean|List|Assoc|Object|Dynamic|Date|Frame|Script|Bytes|Record|RecArray)\\s+(\\w+)(?:\\s*=\\s*(.*\\S))?\\s*");
	private static final Pattern HEADER = Pattern.compile("(?i)(?:.*\\s)?function\\s+(?:\\w+\\s+)?\\w+\\s*\\((.*)\\).*");
	private static final Map<Object, Session> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());

	/** What one VM has: its listener, callbacks and the frame of a suspended run. */
	private static final class Session {
		final Object listener;
		Object onOpen, preOpen;
		Frame frame;
		boolean waiting;
		int cmd;

		Session(Object listener) {
			this.listener = listener;
		}
	}

	/** The one frame of a run; args and locals rows are {name, Long handle}. */
	private static final class Frame {
		final Val.Script script;
		final String ospace, feature, name;
		final long obj, self;
		final List<Object[]> args = new ArrayList<>(), locals = new ArrayList<>();
		final List<Long> own = new ArrayList<>();
		int line;

		Frame(Val.Script script, String ospace, String feature, String name, long obj, Val self) {
			this.script = script;
			this.ospace = ospace;
			this.feature = feature;
			this.name = name;
			this.obj = obj;
			this.self = keep(self);
		}

		long keep(Val v) {
			long h = Val.h(v);
			own.add(h);
			return h;
		}
	}

	private Engine() {
	}

	/** Builds an ospace file from .os sources. Arguments: file, ospace name, source folder, ospace files to open first. */
	public static void main(String[] a) throws Exception {
		for (int i = 3; i < a.length; i++)
			Store.open(a[i]);
		long b = Store.parseTree(a[1], a[2], null);
		if (b == 0 || !Store.compileOLL(a[0], b, null))
			System.exit(1);
	}

	// plumbing

	private static Session s(Object vm) {
		return SESSIONS.computeIfAbsent(vm, k -> new Session(null));
	}

	private static Class<?> type(Object vm, String name) throws ClassNotFoundException {
		Class<?> k = vm instanceof Class ? (Class<?>) vm : vm.getClass();
		return Class.forName("com.weldero.oscript." + name, true, k.getClassLoader());
	}

	private static Object make(Object vm, String name, Object... a) throws Exception {
		for (Constructor<?> c : type(vm, name).getConstructors())
			if (c.getParameterCount() == a.length)
				return c.newInstance(a);
		throw new NoSuchMethodException(name);
	}

	private static Object array(Object vm, String name, List<?> l) throws Exception {
		Object r = Array.newInstance(type(vm, name), l.size());
		for (int i = 0; i < l.size(); i++)
			Array.set(r, i, l.get(i));
		return r;
	}

	private static Exception fail(Object vm, String message) throws Exception {
		return (Exception) make(vm, "OScriptVMException", message);
	}

	/** Calls an interface method of a listener or callback of the plug-in. */
	static Object call(Object target, String name, Object... a) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Class<?> i : c.getInterfaces())
				for (Method m : i.getMethods())
					if (m.getName().equals(name) && m.getParameterCount() == a.length)
						try {
							return m.invoke(target, a);
						} catch (InvocationTargetException e) {
							throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
						}
		throw new NoSuchMethodException(name);
	}

	/** Reports an error at a file's line to a CompilerListener, or to stderr without one. */
	static void report(Object listener, String message, String file, int line) throws Exception {
		if (listener == null)
			System.err.println(file + ":" + line + ": " + message);
		else
			call(listener, "error", message, file, line, null, null);
	}

	static int constant(Object vm, Object name) throws Exception {
		try {
			return Engine.class.getDeclaredField((String) name).getInt(null);
		} catch (NoSuchFieldException e) {
			return Val.class.getDeclaredField((String) name).getInt(null);
		}
	}

	static Object getErrorMessage(Object vm, int code) {
		switch (code) {
		case OK: return "OK";
		case RETURN: return "Returned";
		case BREAKPOINT: return "Breakpoint";
		case DEBUGBREAK: return "Debug break";
		case KILL: return "Killed";
		case USER_BREAK: return "User break";
		case YIELD: return "Step ended";
		case NO_SCRIPT: return "No such script";
		case NO_FEATURE: return "No such feature";
		case BAD_VALUE: return "Cannot read the value";
		default: return "Error " + code;
		}
	}

	static Object getCapabilities(Object vm) {
		return CAPABILITIES.clone();
	}

	static boolean hasCapability(Object vm, Object name) {
		return Arrays.stream(CAPABILITIES).anyMatch(c -> c.equalsIgnoreCase((String) name));
	}

	// VM life

	static long nativeCreate(Object vm, Object listener, boolean suspend) {
		SESSIONS.put(vm, new Session(listener));
		return Store.handle();
	}

	static void nativeRelease(Object vm) {
		SESSIONS.remove(vm);
	}

	/** Opens the ospaces of the home named by the config file: its ospace folder and module/x/ospace. */
	static synchronized void processStartup(Object vm, Object config) throws Exception {
		Path ini = Paths.get((String) config).toAbsolutePath();
		String home = null;
		boolean general = false;
		for (String l : Files.readAllLines(ini, StandardCharsets.ISO_8859_1)) {
			String t = l.trim();
			general = t.startsWith("[") ? t.equalsIgnoreCase("[general]") : general;
			home = general && t.regionMatches(true, 0, "OTHOME=", 0, 7) ? t.substring(7) : home;
		}
		Path h = home == null || home.isEmpty() ? ini.getParent().getParent() : Paths.get(home);
		List<Path> files;
		try (Stream<Path> w = Files.walk(h, 4)) {
			files = w.filter(p -> Files.isRegularFile(p) && p.getParent().endsWith("ospace")
					&& (p.getParent().getParent().equals(h) || h.resolve("module").equals(p.getParent().getParent().getParent())))
					.sorted().collect(Collectors.toList());
		}
		for (Path p : files)
			Store.open(p.toString());
	}

	static void processShutdown(Object vm) {
	}

	static void cdOTHome(Object vm) {
	}

	static void setOnOpenOSpaceCallback(Object vm, Object callback) {
		s(vm).onOpen = callback;
	}

	static void setPreOpenOSpaceCallback(Object vm, Object callback) {
		s(vm).preOpen = callback;
	}

	// scripts and debugging

	static long compileScript(Object vm, Object source, Object ref, Object listener) {
		return source == null ? 0 : Val.h(new Val(Val.SCRIPT, new Val.Script((String) source, (String) ref, "")));
	}

	static long compileWeblingo(Object vm, long script, Object path, Object listener) throws Exception {
		String src = new String(Files.readAllBytes(Paths.get((String) path)), StandardCharsets.ISO_8859_1);
		return Val.h(new Val(Val.SCRIPT, new Val.Script(src, (String) path, "weblingo")));
	}

	static long runScript(Object vm, long script, Object args, boolean wait) {
		Val v = Val.of(script);
		if (v.type == Val.SCRIPT) {
			Val.Script sc = (Val.Script) v.v;
			String name = sc.ref == null ? "Script" : sc.ref.substring(sc.ref.lastIndexOf('/') + 1);
			run(s(vm), new Frame(sc, null, null, name, 0, Val.UNDEF), (long[]) args, wait);
		}
		return Val.h(Val.UNDEF);
	}

	static int runScriptFeature(Object vm, long id, Object name, Object args, boolean wait) {
		Frame f;
		synchronized (Engine.class) {
			Store.Obj o = Store.obj(id), h = o == null ? null : Store.holder(o, (String) name);
			Val v = h == null ? null : h.feats.get(((String) name).toLowerCase()).val;
			if (v == null || v.type != Val.SCRIPT)
				return NO_SCRIPT;
			f = new Frame((Val.Script) v.v, h.sp.name, (String) name, o.name() + "." + name, h.id, new Val(Val.OBJREF, id));
		}
		run(s(vm), f, (long[]) args, wait);
		return OK;
	}

	/** Walks the script's lines; stops at entry when asked, then after each step, and at breakpoint lines. */
	private static void run(Session s, Frame f, long[] args, boolean stop) {
		String[] l = f.script.src.split("\r?\n", -1);
		List<String> names = new ArrayList<>();
		for (String t : l) {
			Matcher m = HEADER.matcher(t);
			if (m.matches())
				for (String p : m.group(1).split(",")) {
					String[] w = p.split("[=:]")[0].trim().split("\\s+");
					if (!w[w.length - 1].isEmpty())
						names.add(w[w.length - 1]);
				}
			if (m.matches() || executable(t))
				break;
		}
		int n = args == null ? 0 : args.length;
		for (int i = 0; i < Math.max(n, names.size()); i++)
			f.args.add(new Object[] { i < names.size() ? names.get(i) : "arg" + (i + 1), i < n ? args[i] : f.keep(Val.UNDEF) });
		boolean engaged = false;
		int code = BREAKPOINT;
		for (int i = 1; i <= l.length && code != KILL; i++) {
			if (!executable(l[i - 1]))
				continue;
			f.line = i;
			if (stop || f.script.bps.contains(i)) {
				engaged = true;
				int cmd = suspend(s, f, stop ? code : BREAKPOINT);
				stop = cmd == YIELD;
				code = cmd == KILL ? KILL : YIELD;
			}
			Matcher m = DECLARATION.matcher(l[i - 1]);
			if (m.matches() && f.locals.stream().noneMatch(r -> r[0].equals(m.group(1))))
				synchronized (Engine.class) {
					Val v = m.group(2) == null ? null : Val.parse(m.group(2));
					f.locals.add(new Object[] { m.group(1), f.keep(v == null ? Val.UNDEF : v) });
				}
		}
		if (engaged && code != KILL)
			debug(s, RETURN);
		synchronized (s) {
			s.frame = s.frame == f ? null : s.frame;
		}
		f.own.forEach(Val::free);
	}

	private static boolean executable(String line) {
		String t = line.trim();
		return !(t.isEmpty() || t.startsWith("//") || t.startsWith("/*") || t.startsWith("*"));
	}

	private static int suspend(Session s, Frame f, int code) {
		synchronized (s) {
			s.frame = f;
			s.cmd = 0;
			s.waiting = true;
		}
		boolean wait = debug(s, code);
		synchronized (s) {
			try {
				while (wait && s.cmd == 0)
					s.wait();
			} catch (InterruptedException e) {
				s.cmd = KILL;
			}
			s.waiting = false;
			return s.cmd == 0 ? RETURN : s.cmd;
		}
	}

	private static boolean debug(Session s, int code) {
		try {
			return s.listener != null && (Boolean) call(s.listener, "handleDebug", code);
		} catch (Exception e) {
			return false;
		}
	}

	private static int command(Object vm, int cmd) {
		Session s = s(vm);
		synchronized (s) {
			if (s.waiting) {
				s.cmd = cmd;
				s.notifyAll();
			}
		}
		return OK;
	}

	static int in(Object vm) {
		return command(vm, YIELD);
	}

	static int step(Object vm) {
		return command(vm, YIELD);
	}

	static int out(Object vm) {
		return command(vm, YIELD);
	}

	static int resume(Object vm) {
		return command(vm, RETURN);
	}

	static void kill(Object vm) {
		command(vm, KILL);
	}

	private static Frame frame(Object vm, int id) {
		Session s = s(vm);
		synchronized (s) {
			return id == 1 && s.waiting ? s.frame : null;
		}
	}

	private static <T> T at(Object vm, int id, Function<Frame, T> get, T none) {
		Frame f = frame(vm, id);
		return f == null ? none : get.apply(f);
	}

	static int nFrames(Object vm) {
		return frame(vm, 1) == null ? 0 : 1;
	}

	static Object getSourceOSpaceName(Object vm, int id) {
		return at(vm, id, f -> f.ospace, null);
	}

	static long getSourceObjectID(Object vm, int id) {
		return at(vm, id, f -> f.obj, 0L);
	}

	static Object getFeatureName(Object vm, int id) {
		return at(vm, id, f -> f.feature, null);
	}

	static Object getFrameName(Object vm, int id) {
		return at(vm, id, f -> f.name, null);
	}

	static int getLineNumber(Object vm, int id) {
		return at(vm, id, f -> f.line, 0);
	}

	static Object getSource(Object vm, int id) {
		return at(vm, id, f -> f.script.src, null);
	}

	static Object getSourceRefInfo(Object vm, int id) {
		return at(vm, id, f -> new String[] { f.script.refType, f.script.ref }, null);
	}

	static long getThis(Object vm, int id) {
		return at(vm, id, f -> Val.h(Val.of(f.self)), 0L);
	}

	static Object getArgs(Object vm, int id) {
		return at(vm, id, f -> copies(f.args), null);
	}

	static Object getLocals(Object vm, int id) {
		return at(vm, id, f -> copies(f.locals), null);
	}

	/** The plug-in frees each value handle it is given, so each call hands out handles of its own. */
	private static Object[][] copies(List<Object[]> rows) {
		return rows.stream().map(r -> new Object[] { r[0], Val.h(Val.of((Long) r[1])) }).toArray(Object[][]::new);
	}

	static Object getRegisters(Object vm, int id) {
		return new Object[0][];
	}

	static void setArgument(Object vm, int id, int index, Object value) throws Exception {
		set(vm, at(vm, id, f -> f.args, null), index, value);
	}

	static void setLocalVariable(Object vm, int id, int index, Object value) throws Exception {
		set(vm, at(vm, id, f -> f.locals, null), index, value);
	}

	private static synchronized void set(Object vm, List<Object[]> rows, int index, Object value) throws Exception {
		Val v = Val.parse((String) value);
		if (rows == null || index < 1 || index > rows.size() || v == null)
			throw fail(vm, "Cannot set variable " + index + " to " + value);
		Val.set((Long) rows.get(index - 1)[1], v);
	}

	private static Val.Script script(long obj, Object name) {
		Store.Obj o = Store.obj(obj), h = o == null ? null : Store.holder(o, (String) name);
		Val v = h == null ? null : h.feats.get(((String) name).toLowerCase()).val;
		return v != null && v.type == Val.SCRIPT ? (Val.Script) v.v : null;
	}

	private static int toggle(Val.Script s, int line, boolean on) {
		if (s == null)
			return NO_SCRIPT;
		if (on)
			s.bps.add(line);
		else
			s.bps.remove(line);
		return OK;
	}

	static synchronized int toggleBreakpoint(Object vm, Object ospace, int obj, Object script, int line, boolean on) {
		return toggle(script(obj & 0xFFFFFFFFL, script), line, on);
	}

	static synchronized int toggleBreakpointLong(Object vm, Object ospace, long obj, Object script, int line, boolean on) {
		return toggle(script(obj, script), line, on);
	}

	static int toggleBreakpoint(Object vm, long script, int line, boolean on) {
		Val v = Val.of(script);
		return toggle(v.type == Val.SCRIPT ? (Val.Script) v.v : null, line, on);
	}

	private static int next(Val.Script s, int line) {
		String[] l = s == null ? new String[0] : s.src.split("\r?\n", -1);
		for (int i = Math.max(line, 1); i <= l.length; i++)
			if (executable(l[i - 1]))
				return i;
		return -1;
	}

	static synchronized int getNextBreakpointLine(Object vm, Object ospace, int obj, Object script, int line) {
		return next(script(obj & 0xFFFFFFFFL, script), line);
	}

	static synchronized int getNextBreakpointLineLong(Object vm, Object ospace, long obj, Object script, int line) {
		return next(script(obj, script), line);
	}

	static int getNextBreakpointLine(Object vm, long script, int line) {
		Val v = Val.of(script);
		return next(v.type == Val.SCRIPT ? (Val.Script) v.v : null, line);
	}

	// values

	static int type(Object vm, long h) {
		return Val.of(h).type;
	}

	static Object className(Object vm, long h) {
		return Val.className(Val.of(h));
	}

	static synchronized Object displayString(Object vm, long h) {
		return Val.show(Val.of(h));
	}

	static synchronized Object displayString2(Object vm, Object text) {
		Val v = Val.parse((String) text);
		return v == null ? text : Val.show(v);
	}

	static synchronized Object valueToString(Object vm, long h) {
		return Val.lit(Val.of(h));
	}

	static synchronized long stringToValue(Object vm, Object text) {
		Val v = Val.parse((String) text);
		return Val.h(v == null ? Val.UNDEF : v);
	}

	static synchronized int length(Object vm, long h) {
		return Val.length(Val.of(h));
	}

	static long instance(Object vm, long h) {
		return h;
	}

	static void deleteValues(Object vm, Object handles) {
		for (long h : handles == null ? new long[0] : (long[]) handles)
			Val.free(h);
	}

	static synchronized Object getAssoc(Object vm, long h) throws Exception {
		Object dto = make(vm, "AssocDTO");
		Method add = dto.getClass().getMethod("add", long.class, String.class, long.class);
		Val a = Val.of(h);
		for (Val[] e : a.type == Val.ASSOC ? a.assoc().values() : new ArrayList<Val[]>())
			add.invoke(dto, Val.h(e[0] == null ? Val.UNDEF : e[0]), e[0] == null ? "?" : Val.show(e[0]), Val.h(e[1]));
		return dto;
	}

	static synchronized void addAssocItem(Object vm, long assoc, long key, Object value) {
		Val a = Val.of(assoc), k = Val.of(key), v = Val.parse((String) value);
		if (a.type == Val.ASSOC)
			a.assoc().put(Val.lit(k), new Val[] { k, v == null ? Val.UNDEF : v });
	}

	static Object getFrameParents(Object vm, long h) {
		return new Object[0][];
	}

	static Object getFrameSlots(Object vm, long h) {
		return new Object[0][];
	}

	static synchronized Object getListValues(Object vm, long h) {
		return Val.of(h).list().stream().mapToLong(Val::h).toArray();
	}

	static synchronized void setListValue(Object vm, long h, int index, Object value) {
		List<Val> l = Val.of(h).list();
		Val v = Val.parse((String) value);
		if (index >= 1 && index <= l.size())
			l.set(index - 1, v == null ? Val.UNDEF : v);
	}

	static Object getOTRowEntries(Object vm, long h) {
		return new Object[0][];
	}

	static void setOTRowEntry(Object vm, long h, int entry, Object value) throws Exception {
		throw fail(vm, "Not a row");
	}

	static Object getOTTableRows(Object vm, long h) {
		return new long[0];
	}

	static void setOTTableRow(Object vm, long h, int row, Object value) {
	}

	private static Store.Obj objref(long h) {
		Val v = Val.of(h);
		return v.type == Val.OBJREF ? Store.obj((Long) v.v) : null;
	}

	static synchronized Object getObjRefFeatures(Object vm, long h) {
		Store.Obj o = objref(h);
		return o == null ? null : features(o, true).values().stream().map(f -> new Object[] { f.name, Val.h(f.val) })
				.toArray(Object[][]::new);
	}

	static synchronized long getFeatures(Object vm, long h) {
		Store.Obj o = objref(h);
		List<Val> l = new ArrayList<>();
		for (Store.Feat f : o == null ? new ArrayList<Store.Feat>() : features(o, true).values())
			l.add(new Val(Val.STRING, f.name));
		return Val.h(new Val(Val.LIST, l));
	}

	static synchronized long dotValueGet(Object vm, long h, long name) throws Exception {
		Store.Obj o = objref(h);
		Store.Feat f = o == null ? null : features(o, true).get(Val.show(Val.of(name)).toLowerCase());
		if (f == null)
			throw fail(vm, "No feature " + Val.show(Val.of(name)));
		return Val.h(f.val);
	}

	static synchronized int dotValuePut(Object vm, long h, long name, long value) {
		Store.Obj o = objref(h);
		Val n = Val.of(name);
		return o == null || n.type != Val.STRING ? NO_FEATURE : set(o, (String) n.v, Val.of(value));
	}

	// the object store

	/** An object's features by lower-case name: the system ones, its own, then (if asked) inherited ones. */
	private static Map<String, Store.Feat> features(Store.Obj o, boolean inherited) {
		Map<String, Store.Feat> m = new LinkedHashMap<>();
		for (Store.Feat f : Store.system(o))
			m.put(f.name.toLowerCase(), f);
		for (Store.Obj x = o; x != null; x = inherited ? Store.obj(x.parent) : null)
			for (Store.Feat f : x.feats.values())
				m.putIfAbsent(f.name.toLowerCase(), f);
		return m;
	}

	/** Type: 0 new here, 1 overriding an ancestor's, 2 inherited; defining object: the topmost that has it. */
	private static Object feature(Object vm, Store.Obj o, Store.Feat f) throws Exception {
		if (f == null)
			return null;
		Store.Obj h = Store.holder(o, f.name), top = h == null ? o : h;
		for (Store.Obj x = h == null ? null : Store.obj(h.parent); x != null; x = Store.obj(x.parent))
			top = x.feats.containsKey(f.name.toLowerCase()) ? x : top;
		String text = f.val.type == Val.SCRIPT ? ((Val.Script) f.val.v).src : Val.lit(f.val);
		return make(vm, "FeatureDTO", f.name, h != null && h != o ? 2 : top != o ? 1 : 0, top.id, h == null ? o.id : h.id,
				f.val.type, true, true, text);
	}

	private static int set(Store.Obj o, String name, Val v) {
		if (name.equalsIgnoreCase("OSName") && v.type == Val.STRING) {
			o.raw = o.raw.substring(0, o.raw.length() - o.name().length()) + v.v;
			return OK;
		}
		Store.Obj h = Store.holder(o, name);
		if (h == null)
			return NO_FEATURE;
		o.feats.put(name.toLowerCase(), new Store.Feat(h.feats.get(name.toLowerCase()).name, v));
		return OK;
	}

	private static Object dto(Object vm, Store.Obj o) throws Exception {
		return o == null ? null : make(vm, "OSpaceObjectDTO", o.name(), o.id, o.parent,
				o.sp.objs.values().stream().anyMatch(c -> c.parent == o.id), o.temp, o.orphan);
	}

	private static Object dtos(Object vm, Stream<Store.Obj> objs) throws Exception {
		List<Object> l = new ArrayList<>();
		for (Store.Obj o : (Iterable<Store.Obj>) objs::iterator)
			l.add(dto(vm, o));
		return array(vm, "OSpaceObjectDTO", l);
	}

	private static Object dto(Object vm, Store.Sp sp) throws Exception {
		if (sp == null)
			return null;
		List<Store.Obj> l = sp.objs.values().stream().filter(o -> !o.temp).collect(Collectors.toList());
		return make(vm, "OSpaceDTO", sp.name, sp.gid, Store.root(sp).id, sp.file,
				l.stream().map(o -> o.raw).toArray(String[]::new), l.stream().mapToLong(o -> o.id).toArray(),
				Store.required(sp), sp.locked);
	}

	static synchronized int createOSpace(Object vm, Object path) throws Exception {
		return Store.create((String) path);
	}

	static synchronized Object openOSpace(Object vm, Object path, boolean readOnly) throws Exception {
		Session s = s(vm);
		if (s.preOpen != null && !(Boolean) call(s.preOpen, "preOpenOSpace", path, false))
			return null;
		Store.Sp sp = Files.isRegularFile(Paths.get((String) path)) ? Store.open((String) path) : null;
		if (sp != null && s.onOpen != null)
			call(s.onOpen, "onOpenOSpace", path);
		if (sp != null)
			sp.locked |= readOnly;
		return dto(vm, sp);
	}

	static synchronized Object getOSpace(Object vm, Object name) throws Exception {
		return dto(vm, Store.OPEN.get(((String) name).toLowerCase()));
	}

	static synchronized void closeOSpace(Object vm, Object name) {
		Store.Sp sp = Store.OPEN.remove(((String) name).toLowerCase());
		if (sp != null)
			Store.CLOSED.put(sp.name, sp);
	}

	static synchronized int saveOSpace(Object vm, long id) throws Exception {
		Store.Obj o = Store.obj(id);
		if (o == null)
			return NO_FEATURE;
		Store.write(o.sp);
		return OK;
	}

	static synchronized int lockUnlockOspace(Object vm, Object name, boolean lock) {
		Store.Sp sp = Store.OPEN.get(((String) name).toLowerCase());
		if (sp != null)
			sp.locked = lock;
		return sp == null ? NO_FEATURE : OK;
	}

	static synchronized Object listOpenOSpaces(Object vm) {
		return Store.OPEN.values().stream().map(sp -> sp.name).toArray(String[]::new);
	}

	static synchronized Object getRootOSpaceObject(Object vm, Object name) throws Exception {
		Store.Sp sp = Store.OPEN.get(((String) name).toLowerCase());
		return sp == null ? null : dto(vm, Store.root(sp));
	}

	static synchronized Object getOSpaceObject(Object vm, long id) throws Exception {
		return dto(vm, Store.obj(id));
	}

	static synchronized Object createOSpaceObject(Object vm, long parent, Object name) throws Exception {
		Store.Obj p = Store.obj(parent);
		return p == null ? null
				: dto(vm, Store.add(p.sp, p.id, p == Store.root(p.sp) ? (String) name : p.raw + "::" + name, false, false));
	}

	static synchronized Object createOSpaceOrphan(Object vm, long parent, long root, Object name) throws Exception {
		Store.Obj r = Store.obj(root);
		return r == null || Store.obj(parent) == null ? null : dto(vm, Store.add(r.sp, parent, (String) name, true, false));
	}

	static synchronized Object OSNewTemp(Object vm, long parent) throws Exception {
		Store.Obj p = Store.obj(parent);
		return p == null ? null : dto(vm, Store.add(p.sp, p.id, "", false, true));
	}

	static synchronized boolean deleteOSpaceObject(Object vm, long id) {
		Store.Obj o = Store.obj(id);
		if (o == null || o.sp.objs.values().stream().anyMatch(c -> c.parent == id))
			return false;
		o.sp.objs.remove(id);
		return true;
	}

	static synchronized Object listOrphans(Object vm, Object name) throws Exception {
		Store.Sp sp = Store.OPEN.get(((String) name).toLowerCase());
		return sp == null ? null : dtos(vm, sp.objs.values().stream().filter(o -> o.orphan));
	}

	static synchronized Object listChildren(Object vm, long id) throws Exception {
		Store.Obj p = Store.obj(id);
		return p == null ? null : dtos(vm, p.sp.objs.values().stream().filter(o -> o.parent == id));
	}

	static synchronized Object listFeatures(Object vm, long id, boolean inherited, int valueType) throws Exception {
		Store.Obj o = Store.obj(id);
		List<Object> l = new ArrayList<>();
		for (Store.Feat f : o == null ? new ArrayList<Store.Feat>() : features(o, inherited).values())
			if (valueType == ANY || f.val.type == valueType)
				l.add(feature(vm, o, f));
		return array(vm, "FeatureDTO", l);
	}

	static synchronized Object getFeature(Object vm, long id, Object name) throws Exception {
		Store.Obj o = Store.obj(id);
		return o == null || name == null ? null : feature(vm, o, features(o, true).get(((String) name).toLowerCase()));
	}

	static synchronized Object createFeature(Object vm, long id, Object name, Object value) throws Exception {
		Store.Obj o = Store.obj(id);
		Val v = Val.parse((String) value);
		if (o == null || v == null || o.feats.containsKey(((String) name).toLowerCase()))
			return null;
		Store.Feat f = new Store.Feat((String) name, v);
		o.feats.put(f.name.toLowerCase(), f);
		return feature(vm, o, f);
	}

	static synchronized boolean deleteFeature(Object vm, long id, Object name) {
		Store.Obj o = Store.obj(id);
		return o != null && o.feats.remove(((String) name).toLowerCase()) != null;
	}

	static synchronized boolean renameFeature(Object vm, long id, Object name, Object to) {
		Store.Obj o = Store.obj(id);
		if (o == null || !o.feats.containsKey(((String) name).toLowerCase()) || o.feats.containsKey(((String) to).toLowerCase()))
			return false;
		o.feats.put(((String) to).toLowerCase(), new Store.Feat((String) to, o.feats.remove(((String) name).toLowerCase()).val));
		return true;
	}

	static synchronized void clearFeature(Object vm, long id, Object name) {
		Store.Obj o = Store.obj(id);
		if (o != null)
			o.feats.remove(((String) name).toLowerCase());
	}

	static synchronized long getFeatureValue(Object vm, long id, Object name) {
		Store.Obj o = Store.obj(id);
		Store.Feat f = o == null ? null : features(o, true).get(((String) name).toLowerCase());
		return Val.h(f == null ? Val.UNDEF : f.val);
	}

	static synchronized Object exportFeatureValue(Object vm, long id, Object name) {
		Store.Obj o = Store.obj(id);
		Store.Feat f = o == null ? null : features(o, true).get(((String) name).toLowerCase());
		return f == null ? null : Val.lit(f.val);
	}

	static synchronized int setFeature(Object vm, long id, Object name, Object value) {
		Store.Obj o = Store.obj(id);
		Val v = Val.parse((String) value);
		return o == null || v == null ? BAD_VALUE : set(o, (String) name, v);
	}

	static synchronized int setStringFeature(Object vm, long id, Object name, Object value) {
		Store.Obj o = Store.obj(id);
		return o == null ? NO_FEATURE : set(o, (String) name, new Val(Val.STRING, value));
	}

	static synchronized Object getScriptSource(Object vm, long id, Object name) {
		Val.Script s = script(id, name);
		return s == null ? null : s.src;
	}

	static synchronized void setScriptSource(Object vm, long id, Object name, Object source) throws Exception {
		Store.Obj o = Store.obj(id);
		if (o == null)
			throw fail(vm, "No object " + Long.toHexString(id));
		Val.Script old = script(id, name);
		Val.Script s = new Val.Script(new String((byte[]) source, StandardCharsets.ISO_8859_1).replaceFirst("\0$", ""), null, "");
		if (old != null)
			s.bps.addAll(old.bps);
		Store.Feat f = o.feats.get(((String) name).toLowerCase());
		o.feats.put(((String) name).toLowerCase(), new Store.Feat(f == null ? (String) name : f.name, new Val(Val.SCRIPT, s)));
	}

	static synchronized void renameObject(Object vm, long id, Object name) throws Exception {
		Store.Obj o = Store.obj(id);
		if (o == null)
			throw fail(vm, "No object " + Long.toHexString(id));
		set(o, "OSName", new Val(Val.STRING, name));
	}

	static synchronized long getObjectByName(Object vm, Object ospace, Object name) {
		Store.Obj o = Store.find((String) name);
		o = o == null ? Store.find(ospace + "::" + name) : o;
		return o == null ? 0 : o.id;
	}

	static synchronized Object getObjectName(Object vm, long id) {
		Store.Obj o = Store.obj(id);
		return o == null ? null : o.raw;
	}

	static synchronized void setObjectName(Object vm, long id, Object name) {
		Store.Obj o = Store.obj(id);
		if (o != null)
			o.raw = (String) name;
	}

	static long importObject(Object vm, Object ospace, Object object, Object file, Object extension) {
		return 0;
	}

	/** The xlate files of the open ospaces: <ospace>_*.properties beside each ospace file. */
	static synchronized Object listOpenProperties(Object vm) {
		List<String> l = new ArrayList<>();
		for (Store.Sp sp : Store.OPEN.values()) {
			File[] files = new File(sp.file).getAbsoluteFile().getParentFile().listFiles();
			for (File f : files == null ? new File[0] : files)
				if (f.getName().toLowerCase().startsWith(sp.name.toLowerCase() + "_") && f.getName().endsWith(".properties"))
					l.add(f.getAbsolutePath());
		}
		return l.toArray(new String[0]);
	}

	// globals: the features of KERNEL::Globals; no script runs, so there are no thread globals

	static synchronized Object listGlobals(Object vm) {
		Map<String, Long> m = new LinkedHashMap<>();
		Store.Obj g = Store.find("kernel::Globals");
		for (Store.Feat f : g == null ? new ArrayList<Store.Feat>() : g.feats.values())
			m.put(f.name, Val.h(f.val));
		return m;
	}

	static synchronized long getAppGlobalValue(Object vm, Object name) {
		Store.Obj g = Store.find("kernel::Globals");
		Store.Feat f = g == null ? null : g.feats.get(((String) name).toLowerCase());
		return f == null ? 0 : Val.h(f.val);
	}

	static synchronized Object getAppGlobalValueAsString(Object vm, Object name) {
		long h = getAppGlobalValue(vm, name);
		return h == 0 ? null : Val.show(Val.of(h));
	}

	static Object listThreadGlobals(Object vm) {
		return new HashMap<String, Long>();
	}

	static long getThreadGlobalValue(Object vm, Object name) {
		return 0;
	}

	// builds

	static long newDigest(Object vm) {
		return Store.handle();
	}

	static void freeDigest(Object vm, long digest) {
	}

	static synchronized long parseTree(Object vm, Object ospace, Object dir, long digest, Object listener) throws Exception {
		return Store.parseTree((String) ospace, (String) dir, listener);
	}

	static synchronized Object getFilename(Object vm, Object name, long builder) {
		return Store.filename((String) name, builder);
	}

	static synchronized boolean compileOLL(Object vm, Object path, long builder, Object listener) throws Exception {
		return Store.compileOLL((String) path, builder, listener);
	}

	static synchronized void freeOLLBuilder(Object vm, long builder) {
		Store.free(builder);
	}

	static synchronized long compileObject(Object vm, Object file, long id, long digest, Object listener) throws Exception {
		return Store.compileObject((String) file, id, listener);
	}

	static synchronized Object parseObject(Object vm, Object source, Object listener) {
		return Store.parseObject((String) source);
	}
}
