package cn.renrotro.j2me.code;

// Implemented by AppBase
public interface Exitable {
}
