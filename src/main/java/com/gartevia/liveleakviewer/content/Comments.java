/*
 * Holds a list of comment items, each with display fields kept as strings, status flags and its
 * own list of replies, so comments and their replies form a two-level tree.
 */
package com.gartevia.liveleakviewer.content;

import java.util.ArrayList;

public class Comments {

	/**
	 * An list of CommentItem objects.
	 */
	public ArrayList<CommentItem> ITEMS = new ArrayList<CommentItem>();

	public void addItem(CommentItem item) {
		ITEMS.add(item);
	}

	/**
	 * A comment item.
	 */
	public static class CommentItem {
		public boolean premium, newUser, troll;
		public String location, user, flag, date, text, id, avatar, votes;
		public ArrayList<CommentItem> REPLIES = new ArrayList<CommentItem>();
		public boolean reply, loadMore;

		@Override
		public String toString() {
			return text;
		}

	}

}
