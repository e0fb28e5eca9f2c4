/*
 * Query type for XdDdFxkRelationPo. It gives typed string paths for idDd, idFxxk, mobile, name and
 * remark, and reaches the base id and timestamp paths through _super. Queries usually start from
 * the static xdDdFxkRelationPo alias. A second alias built with the String constructor lets one
 * query join or compare two relation rows.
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

public class QXdDdFxkRelationPo extends EntityPathBase<XdDdFxkRelationPo> {

    private static final long serialVersionUID = -792800080L;

    public static final QXdDdFxkRelationPo xdDdFxkRelationPo = new QXdDdFxkRelationPo("xdDdFxkRelationPo");

    /**
     * _super is created with this as its parent, so the inherited paths resolve under the same
     * alias, e.g. xdDdFxkRelationPo.id.
     */
    public final QBasePo _super = new QBasePo(this);

    //inherited
    public final DateTimePath<java.util.Date> createTime = _super.createTime;

    //inherited
    public final NumberPath<Long> id = _super.id;

    public final StringPath idDd = createString("idDd");

    public final StringPath idFxxk = createString("idFxxk");

    public final StringPath mobile = createString("mobile");

    public final StringPath name = createString("name");

    public final StringPath remark = createString("remark");

    //inherited
    public final DateTimePath<java.util.Date> updateTime = _super.updateTime;

    public QXdDdFxkRelationPo(String variable) {
        super(XdDdFxkRelationPo.class, PathMetadataFactory.forVariable(variable));
    }

    public QXdDdFxkRelationPo(Path<? extends XdDdFxkRelationPo> path) {
        super(path.getType(), path.getMetadata());
    }

    public QXdDdFxkRelationPo(PathMetadata metadata) {
        super(XdDdFxkRelationPo.class, metadata);
    }

}
