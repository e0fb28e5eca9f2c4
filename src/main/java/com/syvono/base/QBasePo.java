/*
 * QueryDSL metamodel for BasePo. Each public path field names one entity property for typed
 * predicates, and the three constructors root the model at a variable name, an existing path or
 * given metadata.
 */
package com.syvono.base;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;

/**
 * QueryDSL path model of the base entity; its paths are shared by the entity Q classes through
 * _super.
 */
public class QBasePo extends EntityPathBase<BasePo> {

    private static final long serialVersionUID = 1L;

    /**
     * Default instance rooted at the variable basePo, for queries that need no alias.
     */
    public static final QBasePo basePo = new QBasePo("basePo");

    public final DateTimePath<java.util.Date> createTime = createDateTime("createTime", java.util.Date.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> updateTime = createDateTime("updateTime", java.util.Date.class);

    public QBasePo(String variable) {
        super(BasePo.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * The type comes from the given path, so a subclass path keeps its own entity type.
     */
    public QBasePo(Path<? extends BasePo> path) {
        super(path.getType(), path.getMetadata());
    }

    public QBasePo(PathMetadata metadata) {
        super(BasePo.class, metadata);
    }

}
