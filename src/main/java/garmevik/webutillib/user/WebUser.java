/*
 * Represents the logged-on user for one HTTP session. When the container creates the bean it calls
 * constructBean, which has the UserImpl delegate load the user's data; each User getter then
 * returns what that delegate holds. A load failure ends bean creation with a RuntimeException, so
 * the bean is not handed out when loading fails.
 */
package garmevik.webutillib.user;

import garmevik.coreutillib.context.User;
import garmevik.coreutillib.user.UserException;
import garmevik.coreutillib.user.UserImpl;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session scoped web user implementing the User interface by delegating to a UserImpl
 */
@Named
@SessionScoped
@Web
public class WebUser implements User {

    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Used only by constructBean to record load failures.
     */
    private static final Logger LOG = LoggerFactory.getLogger(WebUser.class);
    /**
     * A simple delegate - replace this if we need more control over the JA user
     */
    private UserImpl delegate = new UserImpl();

    /**
     * Does nothing; the user data is loaded in constructBean when the bean is created.
     */
    @Override
    public void init() {

    }

    /**
     * PostConstruct initial method called to populate the User
     */
    @PostConstruct
    public void constructBean() {
        // Runs once per bean instance, so the user data is read once per session and reused by all
        // getters.
        try {
            delegate.initializeUser();
        } catch (UserException e) {
            LOG.error(e.getMessage(), e);
            // The user id is fetched only for the error message; both catches keep a failure here
            // from replacing the original UserException, and the message then reads 'for user
            // null'.
            String userId = null;
            try {
                userId = FacesContext.getCurrentInstance().getExternalContext().getRemoteUser();
            } catch (IllegalStateException ise) {
                LOG.error("Unable to get userId from ExternalContext", ise);
            } catch (Exception ex) {
                LOG.error("Unable to get userId from ExternalContext", ex);
            }
            LOG.error(e.toString());
            // Only the user id and a pointer to the logs go into the message; the cause's details
            // are in the entries logged above.
            throw new RuntimeException(
                "Retrieve user information FAILED for user " + userId + ", see logs for reasons!");
        }
    }

    /**
     * Each getter forwards straight to the delegate and returns whatever initializeUser stored
     * there.
     */
    @Override
    public String getGivenName() {
        return delegate.getGivenName();
    }

    @Override
    public String getFamilyName() {
        return delegate.getFamilyName();
    }

    @Override
    public String getDisplayName() {
        return delegate.getDisplayName();
    }

    @Override
    public String getDisplayPersonHeaderInfo() {
        return delegate.getDisplayPersonHeaderInfo();
    }

    @Override
    public String getLanguage() {
        return delegate.getLanguage();
    }

    @Override
    public String getEmployeeNumber() {
        return delegate.getEmployeeNumber();
    }

    @Override
    public String getUserId() {
        return delegate.getUserId();
    }

    @Override
    public String getEmail() {
        return delegate.getEmail();
    }

    @Override
    public String getAccountId() {
        return delegate.getAccountId();
    }

    @Override
    public String getHomeDirectory() {
        return delegate.getHomeDirectory();
    }

    @Override
    public String getRoomNumber() {
        return delegate.getRoomNumber();
    }

    @Override
    public String getPager() {
        return delegate.getPager();
    }

    @Override
    public String getBranchId() {
        return delegate.getBranchId();
    }

    @Override
    public String getOperatorId() {
        return delegate.getOperatorId();
    }

    @Override
    public String getFunction() {
        return delegate.getFunction();
    }

    @Override
    public List<String> getProfiles() {
        return delegate.getProfiles();
    }

    @Override
    public List<String> getMasks() {
        return delegate.getMasks();
    }

    @Override
    public List<String> getProfilesAndMasks() {
        return delegate.getProfilesAndMasks();
    }

}
