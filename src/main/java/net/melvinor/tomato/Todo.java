/*
 * Holds one to-do item as public mutable fields with no behaviour of its own. Every constructor
 * but the no-argument one ends, directly or through the ten-argument form, in the eleven-argument
 * one, filling omitted fields with NON_ID, NON_TAG, REPEAT_NONE, a floating day of 7 and rank 1.
 * done always starts false. Dates are stored as given, not copied, so a caller that changes a
 * passed Date changes the item.
 */
package net.melvinor.tomato;

import java.util.Calendar;
import java.util.Date;

public class Todo {
	/**
	 * Title, content and every date start null, so code reading a default item must handle null.
	 */
	public Todo() {
		id = NON_ID;
		title = null;
		content = null;
		tagKey = NON_TAG;
		repeat = REPEAT_NONE;
		addedDate = null;
		targetDate = null;
		deadlineDate = null;
		doneDate = null;
		done = false;
		floatingDay = DEFAULT_FLOATING_DAY;
		rank = DEFAULT_RANK;
	}

	public Todo(final String title,
				final String content,
				final Date addedDate,
				final Date targetDate,
				final Date deadlineDate) {
		// These shorter forms also pass addedDate as doneDate, so doneDate is non-null while done
		// is false.
		this(title, content, NON_TAG, REPEAT_NONE, addedDate, targetDate, deadlineDate, addedDate, DEFAULT_FLOATING_DAY, DEFAULT_RANK);
	}

	public Todo(final String title,
				final String content,
				final String tagKey,
				final int repeat,
				final Date addedDate,
				final Date targetDate,
				final Date deadlineDate) {
		this(title, content, tagKey, repeat, addedDate, targetDate, deadlineDate, addedDate, DEFAULT_FLOATING_DAY, DEFAULT_RANK);
	}

	public Todo(final long id,
				final String title,
				final String content,
				final Date addedDate,
				final Date targetDate,
				final Date deadlineDate) {
		this(id, title, content, NON_TAG, REPEAT_NONE, addedDate, targetDate, deadlineDate, addedDate, DEFAULT_FLOATING_DAY, DEFAULT_RANK);
	}

	public Todo(final long id,
				final String title,
				final String content,
				final String tagKey,
				final int repeat,
				final Date addedDate,
				final Date targetDate,
				final Date deadlineDate) {
		this(id, title, content, tagKey, repeat, addedDate, targetDate, deadlineDate, addedDate, DEFAULT_FLOATING_DAY, DEFAULT_RANK);
	}


	public Todo(final String title,
				final String content,
				final String tagKey,
				final int repeat,
				final Date addedDate,
				final Date targetDate,
				final Date deadlineDate,
				final Date doneDate,
				final int floatingDay,
				final int rank) {
		this(NON_ID, title, content, tagKey, repeat, addedDate, targetDate, deadlineDate, doneDate, floatingDay, rank);
	}

	public Todo(final long id,
				final String title,
				final String content,
				final String tagKey,
				final int repeat,
				final Date addedDate,
				final Date targetDate,
				final Date deadlineDate,
				final Date doneDate,
				final int floatingDay,
				final int rank) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.tagKey = tagKey;
		this.repeat = repeat;
		this.addedDate = addedDate;
		this.targetDate = targetDate;
		this.deadlineDate = deadlineDate;
		this.doneDate = doneDate;
		this.done = false;
		this.floatingDay = floatingDay;
		this.rank = rank;
	}

	/**
	 * By these bounds ranks run from 1 to 32; DONE_RANK 0 lies outside that range.
	 */
	static final public int MIN_RANK = 1;
	static final public int MAX_RANK = 32;
	static final public int DONE_RANK = 0;
	static final private int DEFAULT_RANK = 1;
	static final private int DEFAULT_FLOATING_DAY = 7;
	static final public int NON_ID = -1;
	static final public String NON_TAG = "notag";
	/**
	 * Repeat codes are -1 for none, 0 for every day, and 1 to 7 for Sunday through Saturday, since
	 * these reuse the Calendar day constants and so compare directly with Calendar.DAY_OF_WEEK.
	 */
	static final public int REPEAT_NONE = -1;
	static final public int REPEAT_EVERY = 0;
	static final public int REPEAT_SUN = Calendar.SUNDAY;
	static final public int REPEAT_MON = Calendar.MONDAY;
	static final public int REPEAT_TUE = Calendar.TUESDAY;
	static final public int REPEAT_WED = Calendar.WEDNESDAY;
	static final public int REPEAT_THU = Calendar.THURSDAY;
	static final public int REPEAT_FRI = Calendar.FRIDAY;
	static final public int REPEAT_SAT = Calendar.SATURDAY;

	public long id;
	public String title;
	public String content;
	public String tagKey;
	public int repeat;
	public Date addedDate;
	public Date targetDate;
	public Date deadlineDate;
	public Date doneDate;
	/**
	 * Every constructor sets it to false; nothing here ties it to doneDate or rank.
	 */
	public boolean done;
	public int floatingDay;
	public int rank;
}
