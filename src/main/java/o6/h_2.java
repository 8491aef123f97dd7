package o6;

abstract class h_2 {
}
