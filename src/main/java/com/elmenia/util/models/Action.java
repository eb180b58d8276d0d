/*
 * Groups several activity records into one feed entry. Each call to add sorts an activity's
 * payload by its numeric type into posts, members, restaurant lists or a leaderboard, and the
 * first call fixes the entry's date. compareTo orders entries by that date, newest first.
 */
package com.elmenia.util.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Action implements Comparable<Action> {
	/**
	 * posts, members and lists stay null until add supplies a matching item, so their getters may
	 * return null.
	 */
	private List<Post> posts;
	private Member requstor;
	private int type;
	private ArrayList<Member> members;
	private Member member;
	private List<RestaurantsList> lists;
	private Leaderboard leaderboard;
	private String create_date;
	private int points;

	/**
	 * The quoted Z is matched as a plain letter, so both dates are read in the device's time zone
	 * and still compare consistently.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public Action(Member requestor, int type, Member member,
	              String create_date, int points,Leaderboard leaderboard) {
		super();
		this.requstor = requestor;
		this.type = type;
		this.member = member;
		this.points = points;
		this.leaderboard = leaderboard;
	}

	private void addPost(Post post) {
		if (posts == null)
			posts = new ArrayList<>();
		posts.add(post);
	}

	private void addMember(Member member) {
		if (members == null)
			members = new ArrayList<>();
		members.add(member);
	}

	// groups the activity's payload by its activity type
	public void add(Activity activity) {
		// Only the first activity's date is kept; later calls leave it as is.
		if (create_date == null)
			create_date = activity.getCreate_date();
		// Unlisted types are ignored; leaderboard types replace any earlier leaderboard rather
		// than collecting them.
		switch (activity.getType()) {
			case 53:
			case 55:
			case 57:
				addList(activity.getList());
				break;
			case 20:
			case 23:
			case 25:
			case 30:
				addPost(activity.getPost());
				break;
			case 13:
			case 15:
				addMember(activity.getMember());
				break;
			case 100:
				setLeaderboard(activity.getLeaderboard());
				break;
			case 91: case 92: case 93: case 94:
			case 95: case 96: case 97:
			setLeaderboard(activity.getLeaderboard());
				break;
			default:
				break;

		}
	}

	@Override
	public String toString() {
		// Prints only posts, requstor, type and members.
		return "Action{" +
				"posts=" + posts +
				", requstor=" + requstor +
				", type=" + type +
				", members=" + members +
				'}';
	}

	public List<Post> getPosts() {
		return posts;
	}

	public void setPosts(List<Post> posts) {
		this.posts = posts;
	}

	public Member getRequstor() {
		return requstor;
	}

	public void setRequstor(Member requstor) {
		this.requstor = requstor;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ArrayList<Member> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<Member> members) {
		this.members = members;
	}

	public Member getMember() {
		return member;
	}

	public void setMember(Member member) {
		this.member = member;
	}

	public List<RestaurantsList> getLists() {
		return lists;
	}

	public void setLists(List<RestaurantsList> lists) {
		this.lists = lists;
	}

	public void addList(RestaurantsList list) {
		if (lists == null)
			lists = new ArrayList<>();
		lists.add(list);
	}

	public Leaderboard getLeaderboard() {
		return leaderboard;
	}

	private void setLeaderboard(Leaderboard leaderBoard) {
		this.leaderboard = leaderBoard;
	}

	public String getCreate_date() {
		return create_date;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}


	@Override
	public int compareTo(Action another) {
		try {
			// Negated so later dates sort first: if this date is after the other's, Date.compareTo
			// is positive and the result is negative.
			return -1 * simpleDateFormat.parse(create_date).compareTo(
					simpleDateFormat.parse(another.getCreate_date()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Reached only after a ParseException; such an entry compares as greater, so it sorts
		// after the other.
		return 1;
	}
}
