package com.lorlalio.foundation.file.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for a value object of another product's remote API (see the README's stubs/).
 */
@Data
public class AttachmentVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String fileName;
    private String createUserCode;
    private String createUserName;
}
