package garmevik.coreutillib.context;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the core library's user of the running context.
 */
public interface User extends Serializable {

	void init();

	String getGivenName();

	String getFamilyName();

	String getDisplayName();

	String getDisplayPersonHeaderInfo();

	String getLanguage();

	String getEmployeeNumber();

	String getUserId();

	String getEmail();

	String getAccountId();

	String getHomeDirectory();

	String getRoomNumber();

	String getPager();

	String getBranchId();

	String getOperatorId();

	String getFunction();

	List<String> getProfiles();

	List<String> getMasks();

	List<String> getProfilesAndMasks();
}
