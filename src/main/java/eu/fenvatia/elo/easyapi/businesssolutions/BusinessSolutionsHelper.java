/*
 * Finds the solution packages installed in the repository and decides whether a package install
 * may go ahead. collectInstalledPackages reads the child folders under the standard and custom
 * roots through collectFolderPackages and listChildren. It keeps only children whose mask matches
 * the package mask, and indexes each under its lowercase and normalized name in one shared map.
 * findInstalledPackage probes that map with the candidate keys from buildPackageLookupKeys.
 * precheckPackage then compares the found version with the target version and returns null to
 * proceed or a message that blocks the install.
 */
package eu.fenvatia.elo.easyapi.businesssolutions;

import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BusinessSolutionsHelper 
{

	public static final String ADMIN_FOLDER_GUID = "(E10E1000-E100-E100-E100-E10E10E10E00)"; 
	/**
	 * Each root has a spaced and an unspaced form after the colon, and collectInstalledPackages
	 * tries both.
	 */
	public static final String BS_PATH = "ARCPATH["+ADMIN_FOLDER_GUID+"]: /Business Solutions";
	public static final String BS_CUSTOM_PATH = "ARCPATH["+ADMIN_FOLDER_GUID+"]: /Business Solutions Custom";
	public static final String BS_PATH_NO_SPACE = "ARCPATH["+ADMIN_FOLDER_GUID+"]:/Business Solutions";
	public static final String BS_CUSTOM_PATH_NO_SPACE = "ARCPATH["+ADMIN_FOLDER_GUID+"]:/Business Solutions Custom";
	
	/**
	 * Name of the index field whose first value is read as a package folder's version.
	 */
	public static final String BS_VERSION_KEY = "BS_VERSION_NO";
	/**
	 * Compared only after normalizeGuid has stripped parentheses and uppercased both sides.
	 */
	public static final String SOL_PACKAGE_MASK_GUID = "B10B1000-B100-B100-B100-D10D10D10D10";

	/**
	 * Example: " Sol_Common-Mon " becomes "sol.common.mon". The loop is needed because one replace
	 * pass can leave pairs, e.g. "a...b" becomes "a..b" first and only then "a.b"; leading or
	 * trailing separators survive as dots.
	 */
	public static String normalizePackageName(String packageName) 
	{
		if (packageName == null)
			return null;

		String n = packageName.toLowerCase(Locale.ROOT).trim();
		n = n.replace('_', '.');
		n = n.replace('-', '.');
		while (n.contains(".."))
			n = n.replace("..", ".");

		return n;
	}

	/**
	 * rootFolder holds one of the ROOT_FOLDER labels, not a path; version is null when the folder
	 * has no version field.
	 */
	public static class InstalledPackage 
	{
		public String packageName;
		public String version;
		public String rootFolder;
		public String guid;
	}


	/**
	 * Pages through the folder's children 200 at a time; the finally block closes the search even
	 * when a page request throws, and a failing close is ignored.
	 */
	private static List<Sord> listChildren(IXConnection ixConnection, String parentGuid) throws Exception 
	{
		List<Sord> out = new ArrayList<Sord>();
		FindChildren findChildren = null;
		FindInfo findInfo = null;
		
		FindResult fr = null;
		int idx = 0;

		try
		{
			findChildren = new FindChildren();
			findChildren.setParentId(parentGuid);
			findChildren.setMainParent(true);

			findInfo = new FindInfo();
			findInfo.setFindChildren(findChildren);

			// Lean member set plus one additional member bit
			SordZ sordz = new SordZ(SordC.mbLean.getBset() | 0x20000000000000L);
			fr = ixConnection.ix().findFirstSords(findInfo, 200, sordz);

			while (fr != null && fr.getSords() != null && fr.getSords().length > 0) 
			{
				for (Sord s : fr.getSords()) 
				{
					out.add(s);
				}

				// idx is the running offset, so after a first page of 200 the next request starts
				// at 200.
				idx += fr.getSords().length;
				if (!fr.isMoreResults())
					break;

				fr = ixConnection.ix().findNextSords(fr.getSearchId(), idx, 200, sordz);
			}
		} 
		finally 
		{
			if (fr != null && fr.getSearchId() != null)
			{
				try 
				{
					ixConnection.ix().findClose(fr.getSearchId());
				} 
				catch (Exception ex) 
				{
					ex.toString();
				}
			}
		}
		return out;
	}

	/**
	 * Matches the field name case-insensitively and returns the first trimmed value of the first
	 * match that has data; matches with empty data are skipped.
	 */
	private static String getObjKeyValue(Sord sord, String keyName) 
	{
		if (sord == null || sord.getObjKeys() == null || keyName == null)
			return null;

		for (ObjKey k : sord.getObjKeys()) 
		{
			if (k == null || k.getName() == null)
				continue;
			if (k.getName().equalsIgnoreCase(keyName) 
					&& k.getData() != null && k.getData().length > 0 && k.getData()[0] != null)
				return k.getData()[0].trim();
		}
		return null;
	}
	

	/**
	 * Example: "(ab-cd)" becomes "AB-CD", so bracketed and bare GUIDs compare equal.
	 */
	private static String normalizeGuid(String guid) 
	{
		if (guid == null)
			return null;

		return guid.replace("(", "").replace(")", "").trim().toUpperCase(Locale.ROOT);
	}

	/**
	 * Returns false only when the child's mask GUID can be read and differs; no mask, a blank GUID
	 * or a read error all keep the child.
	 */
	private static boolean isExpectedPackageMask(IXConnection ixConnection, Sord child) 
	{
		if (child == null || child.getMask() <= 0)
			return true;

		try 
		{
			DocMask dm = ixConnection.ix().checkoutDocMask( Integer.toString(child.getMask()), DocMaskC.mbAll, LockC.NO );
			if (dm == null || dm.getGuid() == null || dm.getGuid().trim().isEmpty())
				return true;

			String current = normalizeGuid(dm.getGuid());
			String expected = normalizeGuid(SOL_PACKAGE_MASK_GUID);
			return expected.equalsIgnoreCase(current);
		} 
		catch (Exception ex) 
		{
			// Keep the entry if the mask cannot be read.
			return true;
		}
	}

	/**
	 * If the first checkout throws and the path has ": /", it retries with ":/"; any other failure
	 * ends the call silently, so a missing root adds nothing to the map.
	 */
	private static void collectFolderPackages(IXConnection ixConnection, String arcPath, String label, Map<String, InstalledPackage> out) 
	{
		try 
		{
			Sord root = null;
			try 
			{
				root = ixConnection.ix().checkoutSord(arcPath, SordC.mbLean, LockC.NO);
			} 
			catch (Exception ex1) 
			{
				if (arcPath.contains(": /")) 
					root = ixConnection.ix().checkoutSord(arcPath.replace(": /", ":/"), SordC.mbLean, LockC.NO);
				else
					throw ex1;
			}
			if (root == null)
				return;

			List<Sord> children = listChildren(ixConnection, root.getGuid());
			for (Sord child : children) 
			{
				if (child == null)
					continue;
				if (child.getName() == null || child.getName().trim().isEmpty())
					continue;
				
				if (!isExpectedPackageMask(ixConnection, child))
					continue;
					
				String name = child.getName().trim();
				String version = getObjKeyValue(child, BS_VERSION_KEY);

				InstalledPackage p = new InstalledPackage();
				p.packageName = name;
				p.version = version;
				p.rootFolder = label;
				p.guid = child.getGuid();

				// Two keys point to the same entry, e.g. "Sol_Common" is stored as "sol_common"
				// and "sol.common"; an existing entry under either key is replaced.
				out.put(name.toLowerCase(Locale.ROOT), p);

				// Additional key with normalized punctuation.
				String normalized = normalizePackageName(name);
				if (normalized != null && normalized.length() > 0)
					out.put(normalized, p);
			}
		} 
		catch (Exception ex) 
		{
			ex.toString();
		}
	}

	/**
	 * Call order matters: the custom roots run last, so a custom package replaces a standard one
	 * with the same key.
	 */
	public static Map<String, InstalledPackage> collectInstalledPackages(ELOIXWrapper ixWrapper) 
	{
		Map<String, InstalledPackage> ret = new HashMap<String, InstalledPackage>();
		IXConnection ixConnection = ixWrapper.getIx();

		collectFolderPackages(ixConnection, BS_PATH, ROOT_FOLDER_BUSINESS_SOLUTIONS, ret);
		collectFolderPackages(ixConnection, BS_PATH_NO_SPACE, ROOT_FOLDER_BUSINESS_SOLUTIONS, ret);
		collectFolderPackages(ixConnection, BS_CUSTOM_PATH, ROOT_FOLDER_BUSINESS_SOLUTIONS_CUSTOM, ret);
		collectFolderPackages(ixConnection, BS_CUSTOM_PATH_NO_SPACE, ROOT_FOLDER_BUSINESS_SOLUTIONS_CUSTOM, ret);
		return ret;
	}

	/**
	 * A part that is not a plain integer counts as 0, e.g. "0-beta" gives 0.
	 */
	private static int parseVersionPart(String part) 
	{
		try 
		{
			return Integer.parseInt(part);
		} 
		catch (Exception ex) 
		{
			return 0;
		}
	}

	/**
	 * Null sorts below any version, and missing parts count as 0, so "1.2" equals "1.2.0" while
	 * "1.10" is newer than "1.9"; only -1, 0 or 1 is returned.
	 */
	public static int compareVersions(String v1, String v2) 
	{
		if (v1 == null && v2 == null)
			return 0;
		if (v1 == null)
			return -1;
		if (v2 == null)
			return 1;

		String[] a1 = v1.split("\\.");
		String[] a2 = v2.split("\\.");

		int max = Math.max(a1.length, a2.length);
		for (int i = 0; i < max; i++) 
		{
			int p1 = i < a1.length ? parseVersionPart(a1[i]) : 0;
			int p2 = i < a2.length ? parseVersionPart(a2[i]) : 0;

			if (p1 != p2)
				return (p1 < p2) ? -1 : 1;
		}
		return 0;
	}

	/**
	 * Insertion order is probe order. For example, "custom_sol.Foo" yields "custom_sol.foo", then
	 * "sol.foo" via the "custom_sol." prefix. The "custom_" prefix yields the same key again,
	 * which the set drops.
	 */
	public static LinkedHashSet<String> buildPackageLookupKeys(String packageName) 
	{
		LinkedHashSet<String> keys = new LinkedHashSet<String>();
		if (packageName == null || packageName.trim().isEmpty())
			return keys;

		String raw = packageName.trim();
		keys.add(raw.toLowerCase(Locale.ROOT));

		String normalized = normalizePackageName(raw);
		if (normalized != null && normalized.length() > 0)
			keys.add(normalized);

		String[] prefixes = { "sol.", "sol_", "custom_sol.", "custom_sol_", "custom_" };
		for (String p : prefixes) 
		{
			if (raw.toLowerCase(Locale.ROOT).startsWith(p)) 
			{
				String stripped = raw.substring(p.length());
				keys.add(stripped.toLowerCase(Locale.ROOT));

				String strippedNorm = normalizePackageName(stripped);
				if (strippedNorm != null && strippedNorm.length() > 0)
					keys.add(strippedNorm);
			}
		}

		return keys;
	}

	/**
	 * Returns the entry for the first candidate key that hits, or null when none does or the name
	 * is blank.
	 */
	public static InstalledPackage findInstalledPackage(String packageName, Map<String, InstalledPackage> installed) 
	{
		LinkedHashSet<String> keys = buildPackageLookupKeys(packageName);
		for (String k : keys) 
		{
			InstalledPackage p = installed.get(k);
			if (p != null)
				return p;
		}
		return null;
	}

	/**
	 * Only a found package with a non-blank version counts as installed.
	 */
	public static boolean isCustomPackageInstalled(String packageName, Map<String, InstalledPackage> installed) 
	{
		InstalledPackage p = findInstalledPackage(packageName, installed);
		if (p == null)
			return false;
		return p.version != null && p.version.trim().length() > 0;
	}

	/**
	 * Rereads every root on each call.
	 */
	public static boolean isCustomPackageInstalled(ELOIXWrapper ixWrapper, String packageName) 
	{
		Map<String, InstalledPackage> installed = collectInstalledPackages(ixWrapper);
		return isCustomPackageInstalled(packageName, installed);
	}

	/**
	 * Custom packages with a known version are blocked unless force is set. A lower or equal
	 * target is blocked unless force is set, and a higher one passes; e.g. target "2.0" against
	 * installed "2.1" gives -1 and a downgrade message.
	 */
	public static String precheckPackage(String packageName, String targetVersion, boolean customPackage, boolean force, Map<String, InstalledPackage> installed) 
	{
		InstalledPackage existing = findInstalledPackage(packageName, installed);
		if (existing == null)
			return null;

		String installedVersion = existing.version;
		if (customPackage && installedVersion != null && installedVersion.length() > 0) 
		{
			if (force)
				return null;

			return "Custom package already installed (" + existing.packageName + " " + installedVersion
					+ "). Force required for manual consolidation.";
		}

		if (targetVersion != null && installedVersion != null && installedVersion.length() != 0) 
		{
			int cmp = compareVersions(targetVersion, installedVersion);
			if (cmp < 0) 
			{
				if (force)
					return null;

				return "Downgrade blocked: target " + targetVersion + " < installed " + installedVersion + " ("
						+ existing.packageName + "). Use -force.";
			}

			if (cmp == 0) 
			{
				if (force)
					return null;

				return "Reinstall blocked: version " + targetVersion + " is already installed for " + existing.packageName
						+ ". Use -force.";
			}

			return null;
		}

		// Reached when the installed version or the target is missing, so no comparison is
		// possible.
		if (force)
			return null;

		return "Installed package exists but version cannot be compared. Use -force for manual consolidation.";
	}

	/**
	 * Labels stored in InstalledPackage.rootFolder.
	 */
	public static final String ROOT_FOLDER_BUSINESS_SOLUTIONS = "Business Solutions";
	public static final String ROOT_FOLDER_BUSINESS_SOLUTIONS_CUSTOM = "Business Solutions Custom";

}
