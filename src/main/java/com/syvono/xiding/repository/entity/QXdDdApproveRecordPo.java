/*
 * Query type for XdDdApproveRecordPo. Each path field names an entity property, so QueryDSL
 * predicates and projections can refer to it with type checking. id, createTime and updateTime
 * come from the shared QBasePo instance instead of being created here. The three constructors
 * build the root from an alias name, from an existing path, or from raw metadata.
 */
package com.syvono.xiding.repository.entity;

import com.syvono.base.QBasePo;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QXdDdApproveRecordPo extends EntityPathBase<XdDdApproveRecordPo> {

    private static final long serialVersionUID = 1676302969L;

    /**
     * Default root alias and the usual entry point for queries on this entity, e.g.
     * xdDdApproveRecordPo.marketing.isTrue().
     */
    public static final QXdDdApproveRecordPo xdDdApproveRecordPo = new QXdDdApproveRecordPo("xdDdApproveRecordPo");

    public final QBasePo _super = new QBasePo(this);

    //inherited
    public final DateTimePath<java.util.Date> createTime = _super.createTime;

    /**
     * The string passed to each create call must match the entity's property name exactly, or the
     * JPQL built from the path refers to a property that does not exist.
     */
    public final DateTimePath<java.util.Date> endTime = createDateTime("endTime", java.util.Date.class);

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath instanceId = createString("instanceId");

    public final BooleanPath marketing = createBoolean("marketing");

    public final StringPath openUserId = createString("openUserId");

    public final DateTimePath<java.util.Date> startTime = createDateTime("startTime", java.util.Date.class);

    public final StringPath type = createString("type");

    //inherited
    public final DateTimePath<java.util.Date> updateTime = _super.updateTime;

    public final StringPath userId = createString("userId");

    public final StringPath userName = createString("userName");

    public QXdDdApproveRecordPo(String variable) {
        super(XdDdApproveRecordPo.class, PathMetadataFactory.forVariable(variable));
    }

    public QXdDdApproveRecordPo(Path<? extends XdDdApproveRecordPo> path) {
        super(path.getType(), path.getMetadata());
    }

    public QXdDdApproveRecordPo(PathMetadata metadata) {
        super(XdDdApproveRecordPo.class, metadata);
    }

}
