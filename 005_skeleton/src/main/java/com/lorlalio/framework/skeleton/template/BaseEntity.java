package com.lorlalio.framework.skeleton.template;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The base of business entities. MetaHandler fills the marked columns on insert and update; the id
 * comes from the caller or from the key generator.
 */
@Getter
@Setter
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.INPUT)
    private Long id;

    @TableField(fill = FieldFill.INSERT)
    private Long tenantId;

    @TableField(fill = FieldFill.INSERT)
    private String createUserCode;

    @TableField(fill = FieldFill.INSERT)
    private Date createTime;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private String updateUserCode;

    @TableField(fill = FieldFill.UPDATE)
    private Date updateTime;

    @TableField(fill = FieldFill.INSERT)
    private Integer billState;

    @TableField(fill = FieldFill.INSERT)
    private Integer dr;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Integer syncEsFlag;

    @TableField(fill = FieldFill.INSERT)
    private Integer version;

    /**
     * Attachments to link to this entity on insert; not a column.
     */
    @TableField(exist = false)
    private List<Long> attachIds;
}
