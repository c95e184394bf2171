package com.lorlalio.foundation.metadata.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for a value object of another product's remote API (see the README's stubs/).
 */
@Data
public class MdReferVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityName;
}
