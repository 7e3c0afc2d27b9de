/*
 * Checks EntityManagerFacade's query helpers against a fresh Derby database for each test, with
 * Hibernate started before each test and shut down after it. Three agents are stored and then read
 * back through the default-agent lookup, an ordered key listing, a count and a filter combining IN
 * with NOT_EQUAL, a single-result lookup and removal.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalralin.GlobalConstants;
import com.dalralin.HibernateWrapper;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * The queries that EntityManagerFacade builds from query parameters, on Agent, whose key is an
 * embedded UUID of two columns.
 */
public class EntityManagerFacadeTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String url;

	@Before
	public void start() throws Exception {
		System.setProperty("derby.stream.error.file", new File(temp.getRoot(), "derby.log").getPath());
		// Backslashes become forward slashes so the JDBC URL has the same shape on Windows; the
		// same url is used again for the shutdown in stop.
		url = "jdbc:derby:" + new File(temp.getRoot(), "server").getAbsolutePath().replace('\\', '/');
		File config = temp.newFile("hibernate.properties");
		Writer out = new FileWriter(config);
		try {
			// With create=true, Derby builds the database the first time Hibernate connects.
			out.write("hibernate.connection.url=" + url + ";create=true\n");
		} finally {
			out.close();
		}
		HibernateWrapper.getInstance().setConfigFilePath(config.getPath());
		HibernateWrapper.getInstance().start();
	}

	@After
	public void stop() throws Exception {
		// Hibernate is shut down first, so no connection is still open when Derby shuts the
		// database down.
		HibernateWrapper.getInstance().shutdown();
		try {
			// Derby reports a successful database shutdown by throwing an SQLException, so that
			// exception is expected and ignored.
			DriverManager.getConnection(url + ";shutdown=true");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void queriesFollowTheirParameters() throws Exception {
		// The database starts empty, so there is no default agent yet.
		assertNull(EntityManagerFacade.getDefaultAgent());
		Agent b = agent("b", 1167);
		Agent a = agent("a", 1168);
		// This agent's port equals GlobalConstants.defaultAgentKey, and that is what makes it the
		// one returned as the default agent.
		Agent local = agent("local", GlobalConstants.defaultAgentKey);

		assertEquals(local, EntityManagerFacade.getDefaultAgent());
		// With no parameters every key comes back, ordered by hostname: a, b, local.
		assertEquals(Arrays.asList(a.getId(), b.getId(), local.getId()), EntityManagerFacade.getPrimaryKeys(Agent.class,
				QueryLogicalOperator.AND, new ArrayList<QueryParameter>(), QueryOrderByType.ASCENDING, "hostname"));

		List<QueryParameter> parameters = new ArrayList<QueryParameter>();
		// hostname IN (a, b) combined with id not equal to a's id leaves only b, so the count is 1
		// and the list is [b].
		parameters.add(new QueryParameter<List<String>>("hostname", "hostnames", Arrays.asList("a", "b"), QueryComparisonOperator.IN));
		parameters.add(new QueryParameter<UUID>("id", "id", a.getId(), QueryComparisonOperator.NOT_EQUAL));
		assertEquals(Long.valueOf(1), EntityManagerFacade.getEntityCount(Agent.class, QueryLogicalOperator.AND, parameters));
		assertEquals(Arrays.asList(b), EntityManagerFacade.findByQueryParameters(Agent.class, QueryLogicalOperator.AND, parameters));
		// No agent has hostname c, so the lookup returns null rather than throwing.
		assertNull(EntityManagerFacade.getSingleResultForQueryParameter(Agent.class,
				new QueryParameter<String>("hostname", "hostname", "c", QueryComparisonOperator.EQUAL)));

		EntityManagerFacade.remove(b);
		assertNull(EntityManagerFacade.find(Agent.class, b.getId()));
		// Two of the three agents remain after b is removed.
		assertEquals(2, EntityManagerFacade.findAll(Agent.class).size());
	}

	private static Agent agent(String hostname, int port) throws PersistenceException {
		Agent agent = new Agent(hostname, port);
		agent.setDescription(hostname);
		EntityManagerFacade.persist(agent);
		return agent;
	}
}
