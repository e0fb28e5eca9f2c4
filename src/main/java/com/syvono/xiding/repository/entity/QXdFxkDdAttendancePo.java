/*
 * Query type for XdFxkDdAttendancePo. Its paths carry entity property names, not column names:
 * through the entity's @Column settings, openUserId maps to column idFxxk and userName to column
 * name. checkTime is a DateTimePath because the entity stores it as a TIMESTAMP, which allows
 * range predicates such as between.
 */
package com.syvono.xiding.repository.entity;

import com.syvono.base.QBasePo;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QXdFxkDdAttendancePo extends EntityPathBase<XdFxkDdAttendancePo> {

    private static final long serialVersionUID = 226488349L;

    public static final QXdFxkDdAttendancePo xdFxkDdAttendancePo = new QXdFxkDdAttendancePo("xdFxkDdAttendancePo");

    public final QBasePo _super = new QBasePo(this);

    public final StringPath checkAddress = createString("checkAddress");

    public final DateTimePath<java.util.Date> checkTime = createDateTime("checkTime", java.util.Date.class);

    //inherited
    public final DateTimePath<java.util.Date> createTime = _super.createTime;

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath idDd = createString("idDd");

    public final StringPath openUserId = createString("openUserId");

    public final StringPath outside = createString("outside");

    public final StringPath remark = createString("remark");

    //inherited
    public final DateTimePath<java.util.Date> updateTime = _super.updateTime;

    public final StringPath userName = createString("userName");

    /**
     * Builds a root under a chosen alias; the static instance above uses "xdFxkDdAttendancePo".
     */
    public QXdFxkDdAttendancePo(String variable) {
        super(XdFxkDdAttendancePo.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies the type and metadata from another path, e.g. to treat a join target as this query
     * type.
     */
    public QXdFxkDdAttendancePo(Path<? extends XdFxkDdAttendancePo> path) {
        super(path.getType(), path.getMetadata());
    }

    public QXdFxkDdAttendancePo(PathMetadata metadata) {
        super(XdFxkDdAttendancePo.class, metadata);
    }

}
