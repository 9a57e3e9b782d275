package com.weldero.oscript.parser.utils;

/**
 * A ChangeMaker that remembers every change ever made,
 * and is thus slow and memory hungry. Use for small programs.
 * 
 * XXXX changes that overwrite earlier changes are not supported.
 *
 */
public class SingleChangeMaker implements ChangeMaker {
	/**
	 * A leaf holds str for the range [start, finish) of the original text. A split sets str to
	 * null and lets pre, mid and post cover that same range in order. A dirty segment holds
	 * replacement text and is never split again.
	 */
	private class Segment {
		private int start;
		private int finish;
		private String str;
		private Segment pre = null;
		private Segment mid = null;
		private Segment post = null;
		public boolean dirty = false;
		

		public Segment(int start, int finish, String str) {
			this.start = start;
			this.finish = finish;
			this.str = str;
		}

		/**
		 * Split the segment containing the range into the text before it,
		 * the replacement text and the text after it.
		 * @param from
		 * @param to
		 * @param newText
		 */
		public void makeChange(int from, int to, String newText) {
			Segment nextToCheck = this;
			
			while (nextToCheck != null) {
				Segment that = nextToCheck;
				nextToCheck = null;
				// A change applies only inside one clean segment, so a range that crosses segment
				// bounds changes nothing. For example, [0,10) "abcdefghij" with [2,5) "X" gives
				// "ab", "X" and "fghij". The mid segment keeps the original offsets.
				if (from >= that.start && to <= that.finish && !that.dirty) {		
					if (that.mid == null) {
						String first = that.str.substring(0, from - that.start);
						String third = that.str.substring(to - that.start);

						that.pre = new Segment(that.start, from, first);
						assert that.pre.finish - that.pre.start == first.length();
						that.mid = new Segment(from, to, newText);
						that.str = null;
						that.mid.dirty = true;
						that.post = new Segment(to, that.finish, third);
						that.str = null;
					} else {
						// On an already split segment, pre and mid are tried recursively and post
						// is handled by the loop.
						that.pre.makeChange(from, to, newText);
						that.mid.makeChange(from, to, newText);
						nextToCheck = that.post;
					}
				}
			}
		}

		public void getContents(StringBuilder sb) {
			if (mid == null) {
				sb.append(str);
			} else {
				pre.getContents(sb);
				mid.getContents(sb);
				post.getContents(sb);
			}
		}
	}

	private Segment contents;

	public SingleChangeMaker(String contents) {
		this.contents = new Segment(0, contents.length(), contents);
	}
	
	@Override
	public String getContents() {
		StringBuilder sb = new StringBuilder();
		this.contents.getContents(sb);
		return sb.toString();
	}

	@Override
	public void makeChange(int from, int to, String newText) {
		contents.makeChange(from, to, newText);
	}
}
