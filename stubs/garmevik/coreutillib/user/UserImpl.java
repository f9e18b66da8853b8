package garmevik.coreutillib.user;

import garmevik.coreutillib.security.ass.AssException;
import garmevik.coreutillib.security.ass.AssToolUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the company directory (a sign-in service): the user's attributes are the values
 * user.&lt;attribute&gt; of the settings store, lists comma-separated.
 */
public class UserImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String givenName;
	private String familyName;
	private String displayName;
	private String displayPersonHeaderInfo;
	private String language;
	private String employeeNumber;
	private String email;
	private String accountId;
	private String homeDirectory;
	private String roomNumber;
	private String pager;
	private String branchId;
	private String operatorId;
	private String function;
	private List<String> profiles;
	private List<String> masks;

	/**
	 * Loads the user's attributes; the user id is required.
	 */
	public void initializeUser() throws UserException {
		try {
			userId = AssToolUtil.getNonSecureValue("user.userId");
		} catch (AssException e) {
			throw new UserException("User cannot be loaded", e);
		}
		givenName = get("givenName");
		familyName = get("familyName");
		displayName = get("displayName");
		displayPersonHeaderInfo = get("displayPersonHeaderInfo");
		language = get("language");
		employeeNumber = get("employeeNumber");
		email = get("email");
		accountId = get("accountId");
		homeDirectory = get("homeDirectory");
		roomNumber = get("roomNumber");
		pager = get("pager");
		branchId = get("branchId");
		operatorId = get("operatorId");
		function = get("function");
		profiles = getList("profiles");
		masks = getList("masks");
	}

	private static String get(String attribute) {
		try {
			return AssToolUtil.getNonSecureValue("user." + attribute);
		} catch (AssException e) {
			return null;
		}
	}

	private static List<String> getList(String attribute) {
		String value = get(attribute);
		if (value == null || value.isEmpty()) {
			return Collections.emptyList();
		}
		return Arrays.asList(value.split("\\s*,\\s*"));
	}

	public String getUserId() {
		return userId;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayPersonHeaderInfo() {
		return displayPersonHeaderInfo;
	}

	public String getLanguage() {
		return language;
	}

	public String getEmployeeNumber() {
		return employeeNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getHomeDirectory() {
		return homeDirectory;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public String getPager() {
		return pager;
	}

	public String getBranchId() {
		return branchId;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public String getFunction() {
		return function;
	}

	public List<String> getProfiles() {
		return profiles;
	}

	public List<String> getMasks() {
		return masks;
	}

	public List<String> getProfilesAndMasks() {
		List<String> all = new ArrayList<String>(profiles);
		all.addAll(masks);
		return all;
	}
}
