package com.alipay.oasis.common.dal.mysql.jdbc;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps the rows of one table to its data objects, column a_b to property aB.
 */
public abstract class BaseJdbcDAO<T> {
    protected final JdbcTemplate jdbcTemplate;
    private final RowMapper<T> rowMapper;

    protected BaseJdbcDAO(JdbcTemplate jdbcTemplate, Class<T> dataObjectClass) {
        this.jdbcTemplate = jdbcTemplate;
        // Columns are matched to setters by name. Columns without a matching property are left
        // out.
        this.rowMapper = new BeanPropertyRowMapper<>(dataObjectClass);
    }

    protected List<T> list(String sql, Object... args) {
        return jdbcTemplate.query(sql, rowMapper, args);
    }

    /**
     * The first row, or null when there is none.
     */
    protected T first(String sql, Object... args) {
        // Every matching row is read before the first is taken.
        List<T> rows = list(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
