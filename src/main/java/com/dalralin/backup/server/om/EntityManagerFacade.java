/*
 * Gives the rest of the server static reads and writes of its persistent entities. Writes go
 * through write, which wraps the work in one transaction and, after rolling back, turns any
 * runtime failure into a PersistenceException. Reads build query-language strings from an entity
 * name, the alias e and a WHERE clause made from QueryParameter objects. list then binds each
 * parameter by name and applies the offset and limit.
 */
package com.dalralin.backup.server.om;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.EntityMode;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;

import com.dalralin.GlobalConstants;
import com.dalralin.HibernateWrapper;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;

/**
 * Reads and writes the server's entities through the EntityManagerFactory that HibernateWrapper
 * opens. Each call runs in an entity manager of its own, writes in one transaction, and returns
 * detached entities.
 */
public class EntityManagerFacade {

	@I18NMessage("Could not save {0}")
	public static final String COULD_NOT_PERSIST = "Errors.EntityManagerFacade.could-not-persist";

	@I18NMessage("Could not update {0}")
	public static final String COULD_NOT_MERGE = "Errors.EntityManagerFacade.could-not-merge";

	@I18NMessage("Could not remove {0}")
	public static final String COULD_NOT_REMOVE = "Errors.EntityManagerFacade.could-not-remove";

	/**
	 * Every generated query names the entity e, and each parameter's condition is built against
	 * the same alias.
	 */
	private static final String ALIAS = "e";

	public EntityManagerFacade() {
	}

	private static EntityManager createEntityManager() {
		return HibernateWrapper.getInstance().getEntityManagerFactory().createEntityManager();
	}

	/**
	 * The work of one write, run in a transaction.
	 */
	private interface Write<R> {
		R run(EntityManager em);
	}

	/**
	 * The order matters: begin, run the work, then commit, all before finally closes the manager.
	 * Only RuntimeException is caught, which covers both a failing operation and a failing commit.
	 * The message argument is the entity's simple class name, or null for a null entity.
	 */
	private static <R> R write(Write<R> work, String msgKey, Object entity) throws PersistenceException {
		EntityManager em = createEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			R result = work.run(em);
			tx.commit();
			return result;
		} catch (RuntimeException e) {
			// The transaction may already be inactive, for instance when begin itself failed, and
			// rolling back an inactive transaction would throw over the original error.
			if (tx.isActive()) {
				tx.rollback();
			}
			throw new PersistenceException(e, msgKey, entity == null ? null : entity.getClass().getSimpleName());
		} finally {
			em.close();
		}
	}

	public static void persist(final Object entity) throws PersistenceException {
		write(new Write<Object>() {
			public Object run(EntityManager em) {
				em.persist(entity);
				return null;
			}
		}, COULD_NOT_PERSIST, entity);
	}

	/**
	 * The caller must use the returned instance, not the argument: merge copies the argument's
	 * state into a managed copy, and the argument stays detached.
	 */
	public static <T> T merge(final T entity) throws PersistenceException {
		return write(new Write<T>() {
			public T run(EntityManager em) {
				return em.merge(entity);
			}
		}, COULD_NOT_MERGE, entity);
	}

	/**
	 * Merges all the entities in one transaction.
	 */
	public static <T> List<T> mergeAll(final List<T> entities) throws PersistenceException {
		return write(new Write<List<T>>() {
			public List<T> run(EntityManager em) {
				List<T> merged = new ArrayList<T>();
				for (T entity : entities) {
					merged.add(em.merge(entity));
				}
				return merged;
			}
		}, COULD_NOT_MERGE, entities.isEmpty() ? null : entities.get(0));
	}

	public static void remove(final Object entity) throws PersistenceException {
		write(new Write<Object>() {
			public Object run(EntityManager em) {
				// An entity from an earlier call is detached, and JPA removes only managed
				// entities, so it is merged into this manager first.
				em.remove(em.merge(entity));
				return null;
			}
		}, COULD_NOT_REMOVE, entity);
	}

	/**
	 * The entity with this primary key, or null when there is none.
	 */
	public static <T> T find(Class<T> entityClass, Object primaryKey) {
		EntityManager em = createEntityManager();
		try {
			return em.find(entityClass, primaryKey);
		} finally {
			em.close();
		}
	}

	/**
	 * The entity with this primary key, loaded with its collections, since it is read after its
	 * entity manager is closed; null when there is none.
	 */
	public static <T> T getReference(Class<T> entityClass, Object primaryKey) {
		EntityManager em = createEntityManager();
		try {
			T entity = em.find(entityClass, primaryKey);
			if (entity != null) {
				// The delegate is cast to a Hibernate Session to reach the class metadata, which
				// ties this method to Hibernate as the provider.
				ClassMetadata metadata = ((Session) em.getDelegate()).getSessionFactory().getClassMetadata(entityClass);
				for (String property : metadata.getPropertyNames()) {
					if (metadata.getPropertyType(property).isCollectionType()) {
						// Only collection-typed properties are initialised; other lazy
						// associations are left as the provider loaded them. This has to happen
						// before finally closes the manager, after which a lazy collection can no
						// longer load.
						Hibernate.initialize(metadata.getPropertyValue(entity, property, EntityMode.POJO));
					}
				}
			}
			return entity;
		} finally {
			em.close();
		}
	}

	public static <T> List<T> findAll(Class<T> entityClass) {
		// No parameters means no WHERE clause, so the operator has no effect; for Agent this runs
		// "SELECT e FROM Agent e".
		return findByQueryParameters(entityClass, QueryLogicalOperator.AND, Collections.<QueryParameter> emptyList());
	}

	public static <T> List<T> findByQueryParameter(Class<T> entityClass, QueryParameter parameter) {
		return findByQueryParameters(entityClass, QueryLogicalOperator.AND, Collections.singletonList(parameter));
	}

	public static <T> List<T> findByQueryParameter(Class<T> entityClass, QueryParameter parameter, int offset, int limit) {
		return findByQueryParameters(entityClass, QueryLogicalOperator.AND, Collections.singletonList(parameter), offset, limit);
	}

	public static <T> List<T> findByQueryParameters(Class<T> entityClass, QueryLogicalOperator operator, List<QueryParameter> parameters) {
		return findByQueryParameters(entityClass, operator, parameters, 0, -1);
	}

	/**
	 * The entities that match the parameters, from offset on, at most limit of them (all when limit
	 * is negative).
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> findByQueryParameters(Class<T> entityClass, QueryLogicalOperator operator, List<QueryParameter> parameters,
			int offset, int limit) {
		return (List<T>) list("SELECT " + ALIAS + " FROM " + entityName(entityClass) + " " + ALIAS + where(operator, parameters), parameters,
				offset, limit);
	}

	/**
	 * The one entity that matches the parameter, or null when none does.
	 */
	public static <T> T getSingleResultForQueryParameter(Class<T> entityClass, QueryParameter parameter) {
		// Fetches at most one row. With several matches and no ORDER BY, which one comes back is
		// up to the database.
		List<T> result = findByQueryParameter(entityClass, parameter, 0, 1);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * The single result of a query in the persistence provider's query language, with its named
	 * parameters; null when it has no result.
	 */
	public static Object getSingleResultForQuery(String query, Map<String, Object> parameters) {
		EntityManager em = createEntityManager();
		try {
			Query q = em.createQuery(query);
			for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
				q.setParameter(parameter.getKey(), parameter.getValue());
			}
			// getResultList is used instead of getSingleResult, so no row gives null and several
			// rows give the first instead of an exception.
			List<?> result = q.getResultList();
			return result.isEmpty() ? null : result.get(0);
		} finally {
			em.close();
		}
	}

	/**
	 * The primary keys of the entities that match the parameters.
	 */
	public static List getPrimaryKeys(Class entityClass, QueryLogicalOperator operator, List<QueryParameter> parameters) {
		return list("SELECT " + ALIAS + ".id FROM " + entityName(entityClass) + " " + ALIAS + where(operator, parameters), parameters, 0, -1);
	}

	/**
	 * The primary keys of the entities that match the parameters, in the order of the property
	 * orderBy.
	 */
	public static List getPrimaryKeys(Class entityClass, QueryLogicalOperator operator, List<QueryParameter> parameters,
			QueryOrderByType orderByType, String orderBy) {
		// orderBy is appended as a property path on e, followed by the keyword of orderByType.
		return list("SELECT " + ALIAS + ".id FROM " + entityName(entityClass) + " " + ALIAS + where(operator, parameters) + " ORDER BY "
				+ ALIAS + "." + orderBy + " " + orderByType.getKeyword(), parameters, 0, -1);
	}

	public static Long getEntityCount(Class entityClass, QueryLogicalOperator operator, List<QueryParameter> parameters) {
		List<?> result = list("SELECT COUNT(*) FROM " + entityName(entityClass) + " " + ALIAS + where(operator, parameters),
				parameters, 0, -1);
		// COUNT returns exactly one row; going through Number accepts whatever numeric type the
		// provider returns for it.
		return ((Number) result.get(0)).longValue();
	}

	/**
	 * The agent of the server's own machine: the one on the port GlobalConstants.defaultAgentKey,
	 * which no agent on another machine can listen on; null when there is none.
	 */
	public static Agent getDefaultAgent() {
		return getSingleResultForQueryParameter(Agent.class, new QueryParameter<Integer>("portNumber", "portNumber",
				GlobalConstants.defaultAgentKey, QueryComparisonOperator.EQUAL));
	}

	private static String entityName(Class<?> entityClass) {
		Entity entity = entityClass.getAnnotation(Entity.class);
		// An @Entity name, when set and non-empty, is the query name. Otherwise the simple class
		// name is used, as for Authority, whose annotation sets no name.
		return (entity == null || entity.name().length() == 0) ? entityClass.getSimpleName() : entity.name();
	}

	private static String where(QueryLogicalOperator operator, List<QueryParameter> parameters) {
		StringBuilder where = new StringBuilder();
		// The first condition opens with WHERE and each later one is joined by the operator's
		// name: two parameters with OR give " WHERE c1 OR c2", and an empty list gives an empty
		// string.
		for (QueryParameter parameter : parameters) {
			where.append(where.length() == 0 ? " WHERE " : " " + operator.name() + " ");
			where.append(parameter.getOperator().toCondition(ALIAS, parameter.getPath(), parameter.getParamName()));
		}
		return where.toString();
	}

	private static List<?> list(String query, List<QueryParameter> parameters, int offset, int limit) {
		EntityManager em = createEntityManager();
		try {
			Query q = em.createQuery(query);
			for (QueryParameter parameter : parameters) {
				// Each parameter is bound under its paramName, which must match the placeholder
				// its condition put into the query.
				q.setParameter(parameter.getParamName(), parameter.getValue());
			}
			if (offset > 0) {
				q.setFirstResult(offset);
			}
			// Any negative limit means no limit at all.
			if (limit >= 0) {
				q.setMaxResults(limit);
			}
			return q.getResultList();
		} finally {
			em.close();
		}
	}
}
