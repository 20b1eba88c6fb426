/*
 * 预算控制调剂操作。
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Carries no code of its own; the two constants stand for audit and unaudit.
 */
public enum BudgetCtrlEnum {
    AUDIT, UNAUDIT;
}
