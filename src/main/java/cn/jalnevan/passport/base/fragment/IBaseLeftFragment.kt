/*
 * Memberless marker interface that IViewController demands of its fragment type V.
 */
package cn.jalnevan.passport.base.fragment

interface IBaseLeftFragment
