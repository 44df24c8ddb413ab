// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * The constants of a connection (IXConnection.getCONST()).
 */
public class IXServicePortC {

	private final SordC sord = new SordC();
	private final LockC lock = new LockC();
	private final EditInfoC editInfo = new EditInfoC();
	private final KeywordC keyword = new KeywordC();
	private final CheckoutUsersC checkoutUsers = new CheckoutUsersC();
	private final ArchivingModeC archivingMode = new ArchivingModeC();
	private final UserInfoC userInfo = new UserInfoC();

	public SordC getSORD() {
		return sord;
	}

	public LockC getLOCK() {
		return lock;
	}

	public EditInfoC getEDIT_INFO() {
		return editInfo;
	}

	public KeywordC getKEYWORD() {
		return keyword;
	}

	public CheckoutUsersC getCHECKOUT_USERS() {
		return checkoutUsers;
	}

	public ArchivingModeC getARCHIVING_MODE() {
		return archivingMode;
	}

	public UserInfoC getUSER_INFO() {
		return userInfo;
	}
}
