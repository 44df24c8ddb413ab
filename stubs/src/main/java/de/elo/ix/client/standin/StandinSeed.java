// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client.standin;

import com.google.gson.Gson;

import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskDetails;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.Keyword;
import de.elo.ix.client.WFNode;
import de.elo.utils.ISODate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The seed file (JSON) that fills a new stand-in repository: licence data, users and groups, masks, folders,
 * config files, keyword lists, dynamic keyword tables and workflow templates.
 */
public class StandinSeed {

	String licensee;
	int serverLicenses;
	List<SeedUser> users = new ArrayList<SeedUser>();
	List<SeedMask> masks = new ArrayList<SeedMask>();
	List<SeedFolder> folders = new ArrayList<SeedFolder>();
	List<SeedConfigFile> configFiles = new ArrayList<SeedConfigFile>();
	List<Keyword> keywords = new ArrayList<Keyword>();
	Map<String, StandinRepository.DynTable> dynamicKeywords;
	List<SeedWorkflow> workflowTemplates = new ArrayList<SeedWorkflow>();

	static class SeedUser {
		int id;
		String name;
		String password;
		boolean group;
		List<Integer> groups;
		List<String> userProps;
	}

	static class SeedMask {
		int id;
		String guid;
		String name;
		int archivingMode;
		String index;
		List<DocMaskLine> lines;
		List<Object> aspectAssocs;
	}

	static class SeedFolder {
		String path;
		String guid;
		String mask;
	}

	static class SeedConfigFile {
		String path;
		String text;
	}

	static class SeedWorkflow {
		String name;
		List<WFNode> nodes;
	}

	/**
	 * Reads the seed file into a new repository's state.
	 */
	static void load(File file, StandinRepository repo) throws IOException {
		if (!file.isFile())
			throw new IOException("Seed file not found: " + file.getAbsolutePath() + " (set -Dix.standin.seed)");
		StandinSeed seed = new Gson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), StandinSeed.class);
		StandinRepository.State st = repo.state;
		st.licensee = seed.licensee != null ? seed.licensee : "";
		st.serverLicenses = seed.serverLicenses;
		for (SeedUser su : seed.users) {
			StandinRepository.User u = new StandinRepository.User();
			u.id = su.id;
			u.name = su.name;
			u.password = su.password != null ? su.password : "";
			u.group = su.group;
			if (su.groups != null)
				u.groups.addAll(su.groups);
			if (su.userProps != null)
				u.userProps.addAll(su.userProps);
			st.users.add(u);
		}
		for (SeedMask sm : seed.masks) {
			DocMask m = new DocMask();
			m.setId(sm.id);
			m.setGuid(sm.guid != null ? sm.guid : StandinRepository.newGuid());
			m.setName(sm.name);
			m.setIndex(sm.index != null ? sm.index : "");
			m.setLines(sm.lines != null ? sm.lines.toArray(new DocMaskLine[0]) : new DocMaskLine[0]);
			m.setAspectAssocs(sm.aspectAssocs);
			DocMaskDetails details = new DocMaskDetails();
			details.setArchivingMode(sm.archivingMode);
			m.setDetails(details);
			st.masks.add(m);
		}
		for (SeedFolder sf : seed.folders) {
			// Missing folders of the path are made on the way; the last one takes the given GUID and mask.
			StandinRepository.Obj parent = st.objects.get(StandinRepository.ROOT_ID);
			String[] parts = sf.path.replaceAll("^/+", "").split("/");
			for (int i = 0; i < parts.length; i++) {
				StandinRepository.Obj next = null;
				for (StandinRepository.Obj child : repo.children(parent, true)) {
					if (child.name.equals(parts[i]))
						next = child;
				}
				if (next == null) {
					next = new StandinRepository.Obj();
					next.id = st.nextId++;
					next.guid = i == parts.length - 1 && sf.guid != null ? sf.guid : StandinRepository.newGuid();
					next.parentId = parent.id;
					next.name = parts[i];
					next.type = parent.type == StandinRepository.ROOT_TYPE ? 1 : Math.min(parent.type + 1, 253);
					next.mask = repo.findMask(i == parts.length - 1 && sf.mask != null ? sf.mask : "1").getId();
					next.iDate = ISODate.now(TimeZone.getDefault());
					st.objects.put(next.id, next);
				}
				parent = next;
			}
		}
		for (SeedConfigFile sc : seed.configFiles) {
			StandinRepository.Cfg c = new StandinRepository.Cfg();
			int slash = sc.path.lastIndexOf('/');
			c.dir = slash > 0 ? sc.path.substring(0, slash) : "";
			c.name = sc.path.substring(slash + 1);
			c.lastModified = ISODate.now(TimeZone.getDefault());
			c.data = Base64.getEncoder().encodeToString((sc.text != null ? sc.text : "").getBytes(StandardCharsets.UTF_8));
			st.configFiles.put(sc.path, c);
		}
		st.keywords.addAll(seed.keywords);
		if (seed.dynamicKeywords != null)
			st.dynamicKeywords.putAll(seed.dynamicKeywords);
		for (SeedWorkflow sw : seed.workflowTemplates) {
			StandinRepository.Flow f = new StandinRepository.Flow();
			f.id = st.nextFlowId++;
			f.guid = StandinRepository.newGuid();
			f.name = sw.name;
			f.type = StandinRepository.WF_TEMPLATE;
			int nodeId = 1;
			for (WFNode n : sw.nodes != null ? sw.nodes : new ArrayList<WFNode>()) {
				StandinRepository.User u = repo.findUser(n.getUserName() != null ? n.getUserName() : String.valueOf(n.getUserId()));
				if (u == null)
					throw new IOException("Seed workflow " + sw.name + ": unknown node user " + n.getUserName());
				n.setId(nodeId++);
				n.setUserId(u.id);
				n.setUserName(u.name);
				f.nodes.add(n);
			}
			st.workflows.add(f);
		}
	}
}
