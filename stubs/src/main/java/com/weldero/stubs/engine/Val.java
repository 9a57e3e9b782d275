/*
 * Stand-in for the OScript engine (the server's native interpreter and object store), which cannot
 * be had here. This file: the values, their handles and their literal forms.
 */
package com.weldero.stubs.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An engine value. The plug-in holds values by handle (2 and up); lists and assocs are changed in
 * place. Literal forms: 'str', "str", true, 12, G1.5, {a,b}, A&lt;1,?,k=v&gt;, #hex, D/y/m/d:h:m:s,
 * &lt;LL:Script&gt;&lt;src&gt;&lt;/LL:Script&gt;, ? and an object's full name.
 */
final class Val {

	static final int UNDEFINED = 0, INTEGER = 2, OBJREF = 3, BOOLEAN = 5, FRAME = 10, STRING = -1, LIST = -2,
			SCRIPT = -3, REAL = -4, DATE = -7, LONG = -8, XLATE = -17, ASSOC = -18, OTROW = -109, OTTABLE = -110;
	static final Val UNDEF = new Val(UNDEFINED, null);
	private static final Map<Long, Val> HANDLES = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT = new AtomicLong(2);
	private static final Pattern NUMBER = Pattern.compile("G?[-+]?\\d+(\\.\\d*)?([eE][-+]?\\d+)?");
	private static final Pattern NAME = Pattern.compile("#'[^']*'#|[A-Za-z_]\\w*(::(#'[^']*'#|\\w+))*|D/[\\d/:]+");

	/** A compiled script: its source, where it came from, and its breakpoint lines. */
	static final class Script {
		final String src, ref, refType;
		final Set<Integer> bps = ConcurrentHashMap.newKeySet();

		Script(String src, String ref, String refType) {
			this.src = src;
			this.ref = ref;
			this.refType = refType;
		}
	}

	final int type;
	/** Long, Double, Boolean, String, List of Val, Map of key literal to {key, value}, or Script. */
	final Object v;

	Val(int type, Object v) {
		this.type = type;
		this.v = v;
	}

	static long h(Val v) {
		long h = NEXT.getAndIncrement();
		HANDLES.put(h, v);
		return h;
	}

	static Val of(long h) {
		Val v = HANDLES.get(h);
		return v == null ? UNDEF : v;
	}

	static void set(long h, Val v) {
		HANDLES.put(h, v);
	}

	static void free(long h) {
		HANDLES.remove(h);
	}

	@SuppressWarnings("unchecked")
	List<Val> list() {
		return type == LIST ? (List<Val>) v : new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	Map<String, Val[]> assoc() {
		return (Map<String, Val[]>) v;
	}

	/** Reads a whole literal; null when the text is not one. */
	static Val parse(String s) {
		int[] p = { 0 };
		try {
			Val v = read(s, p);
			return skip(s, p) == s.length() ? v : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int skip(String s, int[] p) {
		while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0])))
			p[0]++;
		return p[0];
	}

	private static void expect(String s, int[] p, char c) {
		if (s.charAt(skip(s, p)) != c)
			throw new IllegalArgumentException();
		p[0]++;
	}

	private static Val read(String s, int[] p) {
		char c = s.charAt(skip(s, p));
		if (c == '\'' || c == '"') {
			StringBuilder b = new StringBuilder();
			for (int i = p[0] + 1;; i++) {
				char d = s.charAt(i);
				if (d == c && (i + 1 >= s.length() || s.charAt(i + 1) != c)) {
					p[0] = i + 1;
					return new Val(STRING, b.toString());
				}
				b.append(d);
				i += d == c ? 1 : 0;
			}
		}
		if (c == '{') {
			List<Val> l = new ArrayList<>();
			p[0]++;
			if (s.charAt(skip(s, p)) != '}') {
				l.add(read(s, p));
				while (s.charAt(skip(s, p)) == ',') {
					p[0]++;
					l.add(read(s, p));
				}
			}
			expect(s, p, '}');
			return new Val(LIST, l);
		}
		if (s.startsWith("A<", p[0])) {
			Map<String, Val[]> m = new LinkedHashMap<>();
			p[0] += 2;
			read(s, p);
			expect(s, p, ',');
			m.put(null, new Val[] { null, read(s, p) });
			while (s.charAt(skip(s, p)) == ',') {
				p[0]++;
				Val k = read(s, p);
				expect(s, p, '=');
				m.put(lit(k), new Val[] { k, read(s, p) });
			}
			expect(s, p, '>');
			return new Val(ASSOC, m);
		}
		if (s.startsWith("<LL:Script><", p[0])) {
			int e = s.indexOf("></LL:Script>", p[0]);
			Val v = new Val(SCRIPT, new Script(s.substring(p[0] + 12, e), null, ""));
			p[0] = e + 13;
			return v;
		}
		if (c == '?') {
			p[0]++;
			return UNDEF;
		}
		if (c == '#' && s.charAt(p[0] + 1) != '\'') {
			int i = p[0] + 1;
			while (i < s.length() && Character.digit(s.charAt(i), 16) >= 0)
				i++;
			Val v = new Val(OBJREF, Long.parseLong(s.substring(p[0] + 1, i), 16));
			p[0] = i;
			return v;
		}
		Matcher m = NUMBER.matcher(s).region(p[0], s.length());
		if (m.lookingAt()) {
			String t = m.group();
			p[0] = m.end();
			if (t.startsWith("G") || m.group(1) != null || m.group(2) != null)
				return new Val(REAL, Double.parseDouble(t.replace("G", "")));
			long n = Long.parseLong(t);
			return new Val(n == (int) n ? INTEGER : LONG, n);
		}
		m = NAME.matcher(s).region(p[0], s.length());
		if (!m.lookingAt())
			throw new IllegalArgumentException();
		p[0] = m.end();
		String t = m.group();
		if (t.startsWith("D/"))
			return new Val(DATE, t);
		if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))
			return new Val(BOOLEAN, Boolean.valueOf(t.toLowerCase()));
		if (t.equalsIgnoreCase("undefined"))
			return UNDEF;
		return new Val(OBJREF, Store.idOf(t));
	}

	/** The literal form, which parse reads back. */
	static String lit(Val v) {
		switch (v.type) {
		case STRING:
			return "'" + ((String) v.v).replace("'", "''") + "'";
		case REAL:
			return "G" + v.v;
		case OBJREF:
			return "#" + Long.toHexString((Long) v.v);
		case LIST:
			StringBuilder b = new StringBuilder("{");
			for (Val e : v.list())
				b.append(b.length() > 1 ? "," : "").append(lit(e));
			return b.append('}').toString();
		case ASSOC:
			StringBuilder a = new StringBuilder("A<1");
			for (Map.Entry<String, Val[]> e : v.assoc().entrySet())
				a.append(',').append(e.getKey() == null ? "" : e.getKey() + "=").append(lit(e.getValue()[1]));
			return a.append('>').toString();
		case SCRIPT:
			return "<LL:Script><" + ((Script) v.v).src + "></LL:Script>";
		case UNDEFINED:
			return "?";
		default:
			return String.valueOf(v.v);
		}
	}

	/** The display form: a string without its quotes, anything else as its literal. */
	static String show(Val v) {
		return v.type == STRING ? (String) v.v : lit(v);
	}

	static String className(Val v) {
		switch (v.type) {
		case INTEGER: return "Integer";
		case LONG: return "Long";
		case REAL: return "Real";
		case BOOLEAN: return "Boolean";
		case STRING: return "String";
		case LIST: return "List";
		case ASSOC: return "Assoc";
		case OBJREF: return "Object";
		case SCRIPT: return "Script";
		case DATE: return "Date";
		default: return "Dynamic";
		}
	}

	static int length(Val v) {
		return v.type == STRING ? ((String) v.v).length() : v.type == LIST ? v.list().size()
				: v.type == ASSOC ? v.assoc().size() - 1 : 0;
	}
}
