package cn.renrotro.j2me.code;

// The answer of a registration, handed to RegCallback
public class RegResult {
}
