package at.torlabex.mobile.model;

import at.torlabex.mobile.model.volley.User;
import at.torlabex.mobile.util.App;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The form fields of a user update (uid, name, prename, zipcode, city, sex, age as dd.MM.yyyy,
 * email). Fields left null are not sent.
 */
public class UserPostHelper {

	/**
	 * In the order of R.array.array_sex, so a spinner position is an ordinal. NONE is the
	 * spinner's placeholder and is never sent.
	 */
	public enum Sex {
		NONE, FEMALE, MALE
	}

	private String uid;
	private String name;
	private String prename;
	private String zipcode;
	private String city;
	private Sex sex;
	private String age;
	private String email;

	private UserPostHelper() {
	}

	/**
	 * Takes over the user's stored profile; the full name is split at its last space as the
	 * profile screen does.
	 */
	public UserPostHelper(User user) {
		uid = user.getUid();
		String fullName = user.getFullName() != null ? user.getFullName().trim() : "";
		int pos = fullName.lastIndexOf(' ');
		prename = pos > 0 ? fullName.substring(0, pos) : fullName;
		name = pos > 0 ? fullName.substring(pos + 1) : "";
		zipcode = user.getZipcode();
		city = user.getCity();
		if (user.getSex() != null && !user.getSex().isEmpty()) {
			sex = Sex.valueOf(user.getSex());
		}
		age = user.getAge() > 0 ? App.dateApiBirthday.format(new Date(user.getAge())) : "";
		email = user.getEmail();
	}

	public UserPostHelper setEmail(String email) {
		this.email = email;
		return this;
	}

	public Map<String, String> getPostParams() {
		Map<String, String> params = new HashMap<String, String>();
		put(params, "uid", uid);
		put(params, "name", name);
		put(params, "prename", prename);
		put(params, "zipcode", zipcode);
		put(params, "city", city);
		put(params, "sex", sex != null ? sex.name() : null);
		put(params, "age", age);
		put(params, "email", email);
		return params;
	}

	private static void put(Map<String, String> params, String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}

	public static class Builder {

		private final UserPostHelper helper = new UserPostHelper();

		public Builder name(String name) {
			helper.name = name;
			return this;
		}

		public Builder prename(String prename) {
			helper.prename = prename;
			return this;
		}

		public Builder zipcode(String zipcode) {
			helper.zipcode = zipcode;
			return this;
		}

		public Builder uid(String uid) {
			helper.uid = uid;
			return this;
		}

		public Builder city(String city) {
			helper.city = city;
			return this;
		}

		public Builder sex(Sex sex) {
			helper.sex = sex;
			return this;
		}

		public Builder age(String age) {
			helper.age = age;
			return this;
		}

		public UserPostHelper build() {
			return helper;
		}
	}
}
